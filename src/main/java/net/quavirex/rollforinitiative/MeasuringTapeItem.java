/*
 * Passes tape clicks to the client-side MeasureClient, which does the measuring; on the server the
 * item only returns a result. use reports a click into the air through tapeUsed, and useOn a click
 * on a block through click, each with whether the player is sneaking.
 */
package net.quavirex.rollforinitiative;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.quavirex.rollforinitiative.client.MeasureClient;

/**
 * The tape measure for the 5-ft. grid. Measuring happens on the client: using
 * the tape in the air or on a block hands the click to MeasureClient, along
 * with whether the player is sneaking.
 */
public class MeasuringTapeItem extends Item {
    public MeasuringTapeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            MeasureClient.tapeUsed(player.isShiftKeyDown());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A UseOnContext can carry no player, so the click is forwarded only when there is one,
        // and only on the client.
        if (context.getLevel().isClientSide() && context.getPlayer() != null) {
            MeasureClient.click(context.getPlayer().isShiftKeyDown());
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Adds four gray tooltip lines, read from translation keys in this order.
        for (String key : new String[]{"click", "again", "sneak", "grid"}) {
            tooltip.add(Component.translatable("item.rollforinitiative.measuring_tape.tip." + key)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
