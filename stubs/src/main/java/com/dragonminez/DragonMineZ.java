// Stand-in for DragonMineZ's mod class: registers the mod's content and its server-side handlers.
package com.dragonminez;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.WishManager;
import com.dragonminez.server.events.DragonBallsHandler;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * The mod as the server side sees it: its dragon balls, senzu bean and STUN effect are registered,
 * players carry their stats, killing earns training points
 * (through {@link DMZEvent.TPGainEvent}), dragon balls are scattered, quests and wishes are read
 * from the world, and players form parties with {@code /party join <player>} and {@code /party leave}.
 */
@Mod("dragonminez")
public class DragonMineZ {

    public DragonMineZ() {
        // Registering happens when these are first touched, so they are touched while the mod loads.
        MainEffects.STUN.get();
        DragonBallDefinitions.getBallSets();
        // Each start begins with the generation setting at its default, as a new process does.
        DragonBallsHandler.generateDragonBalls = true;
        BuiltInRegistries.f_257033_.register(new ResourceLocation("dragonminez", "senzu_bean"), new Item(new Item.Properties().food()));
        NetworkHandler.register();
        MinecraftForge.EVENT_BUS.register(DragonMineZ.class);
        MinecraftForge.EVENT_BUS.register(DragonBallsHandler.class);
    }

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof Player player) {
            event.addCapability(new ResourceLocation("dragonminez", "stats"), new StatsProvider(player));
        }
    }

    /** A player's stats outlive their death: the respawned player takes them over. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.m_128425_(StatsData.KEY, 10)) {
            event.getEntity().getPersistentData().m_128365_(StatsData.KEY, original.m_128469_(StatsData.KEY).m_6426_());
        }
    }

    /**
     * A player who kills a creature earns as many training points as it had health. Runs last, so
     * a death another mod cancelled earns nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim instanceof Player || !(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        DMZEvent.TPGainEvent gain = new DMZEvent.TPGainEvent(killer, Math.max(1, Math.round(victim.m_21233_())));
        MinecraftForge.EVENT_BUS.post(gain);
        killer.getCapability(StatsCapability.INSTANCE).resolve()
                .ifPresent(stats -> stats.getResources().addTrainingPoints(gain.getTpGain()));
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        Path world = event.getServer().m_129843_(LevelResource.f_78182_).resolve("dragonminez");
        try {
            QuestRegistry.load(world.resolve("quests"));
            WishManager.load(world.resolve("wishes"));
        } catch (IOException e) {
            throw new UncheckedIOException("Reading DragonMineZ's world data in " + world, e);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("party")
                .then(Commands.m_82127_("join").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                    ServerPlayer self = ctx.getSource().m_81375_();
                    ServerPlayer other = EntityArgument.m_91474_(ctx, "player");
                    if (other == self) {
                        ctx.getSource().m_81352_(Component.m_237113_("You cannot join your own party."));
                        return 0;
                    }
                    PartyManager.join(self, other);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("You joined " + other.m_36316_().getName() + "'s party."), false);
                    return 1;
                })))
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    if (!PartyManager.leave(ctx.getSource().m_81375_())) {
                        ctx.getSource().m_81352_(Component.m_237113_("You are not in a party."));
                        return 0;
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_("You left your party."), false);
                    return 1;
                })));
    }
}
