/*
 * Wires the media engine into a Fabric server and forwards every serverbound payload to whichever
 * engine is current. It registers the one raw payload type for both directions, builds an engine
 * over the world's jalvinor-media folder when the server starts, and clears it when the server
 * stops. Players reach the engine through a small record adapter that supplies identity,
 * dimension, block solidity and sending.
 */
package com.jalvinor.media.fabric;

import com.jalvinor.images.client.RawPayload;
import com.jalvinor.media.server.MediaServerEngine;

import java.util.Collection;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class JalvinorMediaFabric implements ModInitializer {
    /**
     * Written by the start and stop callbacks and read by the receiver; volatile so the receiver
     * sees the latest engine. Payloads that arrive while it is null are dropped without a reply.
     */
    private static volatile MediaServerEngine engine;

    @Override public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(RawPayload.TYPE, RawPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RawPayload.TYPE, RawPayload.CODEC);
        ServerLifecycleEvents.SERVER_STARTED.register(JalvinorMediaFabric::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> engine = null);
        ServerPlayNetworking.registerGlobalReceiver(RawPayload.TYPE, (payload, context) -> {
            // Read once into a local, so a stop that clears the field between the check and the
            // call cannot cause a null dereference.
            var active = engine;
            if (active != null) active.handle(new FabricPeer(context.player()), payload.data());
        });
    }

    private static void start(MinecraftServer server) {
        var created = new MediaServerEngine(server.getWorldPath(LevelResource.ROOT).resolve("jalvinor-media"));
        // The player list is queried anew each time the engine needs its peers.
        created.setPeers(() -> peers(server.getPlayerList().getPlayers()));
        // Assigned only after the peer supplier is set, so the receiver never sees an engine
        // without its peer supplier.
        engine = created;
    }

    private static Collection<FabricPeer> peers(Collection<ServerPlayer> players) {
        // Returns a detached snapshot, so later join/leave changes do not affect an ongoing scan.
        return players.stream().map(FabricPeer::new).toList();
    }

    private record FabricPeer(ServerPlayer player) implements MediaServerEngine.Peer {
        @Override public UUID id() { return player.getUUID(); }
        /**
         * The engine compares this dimension string to decide which placements a player is sent.
         */
        @Override public String world() { return player.level().dimension().identifier().toString(); }
        @Override public boolean isSolid(int x, int y, int z) {
            var pos = new BlockPos(x, y, z);
            var level = player.level();
            // An unloaded position counts as not solid, and its block state is never read.
            return level.isLoaded(pos) && level.getBlockState(pos).isSolid();
        }
        @Override public void send(byte[] payload) {
            ServerPlayNetworking.send(player, new RawPayload(payload));
        }
    }
}
