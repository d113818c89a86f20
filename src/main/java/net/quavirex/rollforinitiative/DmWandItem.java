/*
 * Lets a DM point at a spot in the world and hand it to DmManager.wandBlock, or open the DM screen
 * through DmManager.openScreen. Both entry points act only for a server player. use covers aiming
 * into the distance by ray-picking, and useOn covers a block clicked directly. Sneaking opens the
 * screen in both paths.
 */
package net.quavirex.rollforinitiative;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The DM's wand. Right-clicking a block, or aiming at one up to 48 blocks away,
 * wands the space in front of the clicked face (above it for a top face).
 * Sneaking, or aiming at nothing, opens the DM screen instead.
 */
public class DmWandItem extends Item {
    public DmWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // Sneaking skips the pick and leaves hit null, so the else branch opens the screen.
            // Otherwise the look ray reaches up to 48 blocks and ignores fluids.
            HitResult hit = sp.isShiftKeyDown() ? null : sp.pick(48, 0, false);
            if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
                // The target is the block beside the hit face. For example, hitting the north face
                // of (0, 64, 0) gives (0, 64, -1), and hitting its top face gives (0, 65, 0).
                DmManager.wandBlock(sp, bhr.getDirection() == Direction.UP
                        ? bhr.getBlockPos().above() : bhr.getBlockPos().relative(bhr.getDirection()));
            } else {
                DmManager.openScreen(sp);
            }
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the player is not a ServerPlayer, so both branches are skipped there and
        // only the success result is returned.
        if (context.getPlayer() instanceof ServerPlayer sp && sp.isShiftKeyDown()) {
            DmManager.openScreen(sp);
        } else if (context.getPlayer() instanceof ServerPlayer sp) {
            DmManager.wandBlock(sp, context.getClickedFace() == Direction.UP
                    ? context.getClickedPos().above() : context.getClickedPos().relative(context.getClickedFace()));
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Makes the wand always render with the enchantment glint.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        for (String key : new String[]{"mob", "sneak", "block", "air"}) {
            tooltip.add(Component.translatable("item.rollforinitiative.dm_wand.tip." + key).withStyle(ChatFormatting.GRAY));
        }
    }
}
