package net.quavirex.rollforinitiative;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;
import net.quavirex.rollforinitiative.network.DmOpenMessage;

/**
 * The shared control wand.
 * <ul>
 *   <li>Right-click an owned companion to select it.</li>
 *   <li>Right-click a mob in initiative to attack it with the selection.</li>
 *   <li>Right-click any other unowned mob to open the companion setup for it.</li>
 * </ul>
 * Right-click a block to send companions there; shift-right-click, or right-click with no block in
 * reach, opens the companion panel.
 */
public class PlayerWandItem extends Item {

    public PlayerWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // Shift skips the pick, so hit is null and the panel opens. The pick reaches 48 blocks
            // and passes through fluids.
            HitResult hit = sp.isShiftKeyDown() ? null : sp.pick(48.0, 0.0f, false);
            // A miss, with nothing in reach, also lands in the panel branch.
            if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
                // The target is the block against the clicked face. On the top face that is the
                // block above.
                var spot = bh.getDirection() == Direction.UP ? bh.getBlockPos().above()
                        : bh.getBlockPos().relative(bh.getDirection());
                CompanionManager.sendTo(sp, spot);
            } else {
                CompanionManager.openPanel(sp);
            }
            // Both sides report success so the client swings. Only the server does any work.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // On the client, or for a living target that is not a Mob, nothing happens but the swing.
        if (!(player instanceof ServerPlayer sp) || !(target instanceof Mob mob)) return InteractionResult.sidedSuccess(player.level().isClientSide());
        // Ownership is tested before initiative, so your own companion in initiative is selected,
        // not attacked. Someone else's companion that is in initiative does get attacked.
        if (sp.getUUID().equals(CompanionManager.ownerOf(mob))) {
            // Yours: a click selects it. Order it from the wand point or the panel, not from the creature.
            CompanionManager.select(sp, CompanionManager.idOf(mob));
            sp.displayClientMessage(Component.translatable("gui.rollforinitiative.companion.selected", mob.getName()), true);
        } else if (InitiativeManager.findMob(mob.getUUID()) != null) {
            CompanionManager.attack(sp, mob);
        } else if (CompanionManager.ownerOf(mob) != null) {
            sp.displayClientMessage(Component.translatable("gui.rollforinitiative.companion.someone_elses"), true);
        } else if (!CompanionManager.canAdd(sp)) {
            sp.sendSystemMessage(Component.translatable("gui.rollforinitiative.companion.dm_only").withStyle(ChatFormatting.RED));
        } else {
            // Open the companion setup screen, with a guessed stat block for this mob.
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            // May be null. The client then receives an empty guess rather than a missing field.
            var guess = MobDefaults.statBlockFor(mob.getType().getDescription().getString(), type);
            var o = new JsonObject();
            o.addProperty("mode", "companion");
            // This is the network entity id, not the UUID, so the client can find the entity in
            // its own level.
            o.addProperty("entity", mob.getId());
            o.addProperty("mobName", mob.getName().getString());
            o.addProperty("guess", guess == null ? "" : guess.get("name").getAsString());
            PacketDistributor.sendToPlayer(sp, new DmOpenMessage(o.toString()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // These are three lang keys, shown in this order: tip.mob, tip.ground and tip.panel.
        for (String line : new String[]{"mob", "ground", "panel"})
            tooltip.add(Component.translatable("item.rollforinitiative.player_wand.tip." + line)
                    .withStyle(ChatFormatting.GRAY));
    }
}
