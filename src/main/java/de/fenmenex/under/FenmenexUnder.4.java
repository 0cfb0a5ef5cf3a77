package de.fenmenex.under;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

    private UnderConfig config = new UnderConfig();

    /** Per-player portal cooldown timestamp (ms epoch) — uuid -> last teleport time. */
    private final ConcurrentHashMap<UUID, Long> portalCooldowns = new ConcurrentHashMap<>();
    /** Per-player last-seen position, so a player moving through the portal between scans is still caught. */
    private final ConcurrentHashMap<UUID, Vector3d> portalLastPositions = new ConcurrentHashMap<>();
    /** Players who were just teleported and must leave the portal before it can trigger again. */
    private final Set<UUID> portalExitPending = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** uuid -> the place a player came from, so the return leads back to where they walked in. */
    private Map<String, PortalOrigin> portalOrigins = new ConcurrentHashMap<>();

    /** A remembered origin position (world name + block coordinates). */
    static class PortalOrigin {
        String world;
        int x, y, z;
        PortalOrigin(String world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    }

    /** Checks all players of a world for portal contact and teleports them into or out of the Under. */
    private void scanPortalPlayersInWorld(World world) {
        long now = System.currentTimeMillis();
        Store<EntityStore> store = world.getEntityStore().getStore();
        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial;
        try { playerSpatial = store.getResource(EntityModule.get().getPlayerSpatialResourceType()); } catch (Exception e) { return; }
        List<Ref<EntityStore>> refs = new ArrayList<>();
        // Collecting with a radius of 100000 around the origin fetches every player the spatial
        // structure holds; a failure skips the whole scan.
        try { playerSpatial.getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0D, refs); } catch (Exception e) { return; }
        for (Ref<EntityStore> ref : refs) {
            if (!ref.isValid()) continue;
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) continue;
            Long last = portalCooldowns.get(pr.getUuid());
            // Cooldown is in seconds; multiplying by 1000L keeps the comparison in milliseconds
            // without int overflow.
            if (last != null && now - last < config.portalCooldownSeconds * 1000L) continue;
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d pos = tc.getPosition();
            // The previous position is swapped in before the portal test so a player who crossed
            // the frame between two scans is still caught via the old position.
            Vector3d prev = portalLastPositions.put(pr.getUuid(), new Vector3d(pos.x(), pos.y(), pos.z()));
            boolean nowInFrame = isInPortal(world, pos);
            // Checked only when the current position misses, so a player still inside the frame is
            // decided by where they are now.
            if (!nowInFrame && prev != null) nowInFrame = isInPortal(world, prev);
            if (!nowInFrame) {
                // Leaving the frame clears the pending flag, re-arming the portal for this player
                // once the cooldown also allows it.
                portalExitPending.remove(pr.getUuid());
                continue;
            }
            // A player still standing in the frame after arriving is ignored until they step out,
            // so the destination portal cannot send them straight back.
            if (portalExitPending.contains(pr.getUuid())) continue;
            // Dropping the stored position keeps the pre-teleport position from being tested
            // against the destination world's portal on the next scan.
            portalLastPositions.remove(pr.getUuid());
            // Cooldown and pending flag are set before the teleport is attempted, so a failing
            // teleport is not retried every scan.
            portalCooldowns.put(pr.getUuid(), now);
            portalExitPending.add(pr.getUuid());
            try {
                if (isUnderWorld(world.getName())) {
                    PortalOrigin origin = portalOrigins.get(pr.getUuid().toString());
                    // The origin is keyed by the UUID string; if its world no longer exists the
                    // configured return world is used instead.
                    World ret = origin != null ? Universe.get().getWorld(origin.world) : null;
                    Transform dest;
                    if (ret != null) {
                        // Adding 0.5 places the player in the centre of the remembered block
                        // rather than on its corner.
                        dest = standingTransform(origin.x + 0.5d, origin.y, origin.z + 0.5d);
                    } else {
                        ret = Universe.get().getWorld(config.returnWorld);
                        // With neither an origin nor a return world the player stays in the Under,
                        // but cooldown and pending flag remain set.
                        if (ret == null) continue;
                        dest = W7.spawnPointOn(ret, ref, store);
                    }
                    store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(ret, dest));
                    continue;
                }
                World under = Universe.get().getWorld(config.worldName);
                if (under == null) continue;
                // The origin is stored before teleporting so the return trip leads back to the
                // entry point even if the teleport later fails.
                rememberOrigin(world, pr.getUuid(), pos);
                ensurePatched(under);
                store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(under, findSpawnPoint(under)));
                ensureReturnGateSoon(under);
            } catch (Exception e) {
                logErr("portal teleport failed", e);
            }
        }
    }

    /**
     * Tries to ignite a portal shortly after underrock has been placed.
     */
    public class PortalPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PortalPlaceSystem() { super(PlaceBlockEvent.class); }

        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                com.hypixel.hytale.server.core.inventory.ItemStack hand = event.getItemInHand();
                // Only placements made with underrock in hand can start a portal; every other
                // placement is ignored.
                if (hand == null || !"FenmenexUnderrock".equals(hand.getItemId())) return;
                World world = ((EntityStore) buffer.getExternalData()).getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                final Vector3i pos = new Vector3i(target.x, target.y, target.z);
                // Ignition is deferred 100 ms and run on the world thread so it sees the placed
                // block in the world.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                        world.execute(() -> tryIgnitePortal(world, pos)), 100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Handles block breaks: spawn protection, portal collapse when a frame block is broken,
     * portal blocks breakable only by admins, and the random underrock drop.
     */
    public class PortalBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public PortalBreakSystem() { super(BreakBlockEvent.class); }

        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                // Never act on an already-cancelled break
                if (event.isCancelled()) return;

                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType broken = event.getBlockType();
                String id = broken != null ? broken.getId() : null;
                if (id == null) return;
                World world = ((EntityStore) cb.getExternalData()).getWorld();
                if (world == null) return;
                final Vector3i pos = event.getTargetBlock();
                // Spawn protection (runs for all breaks, before the Fenmenex skip)
                if (spawnProtectCancel(world, pos, chunk, index)) { event.setCancelled(true); return; }
                if ("FenmenexUnderrock".equals(id)) {
                    // Portal frame broken: collapse the portal shortly afterwards
                    final Vector3i spos = new Vector3i(pos.x, pos.y, pos.z);
                    // Collapse is deferred 100 ms so the broken frame block is already gone when
                    // the portal is rechecked.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                            world.execute(() -> collapsePortalAt(world, spos)), 100, TimeUnit.MILLISECONDS);
                    return;
                }
                // Breaking a portal block itself: blocked for non-admins, admins remove the portal
                if ("FenmenexUnderportal".equals(id)) {
                    // The break is always cancelled; only holders of the "*" permission then get
                    // the block removed and the portal collapsed.
                    event.setCancelled(true);
                    PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                    if (pr != null && pr.getUuid() != null && PermissionsModule.get().hasPermission(pr.getUuid(), "*")) {
                        final Vector3i spos = new Vector3i(pos.x, pos.y, pos.z);
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                            W7.setBlock(world, spos.x, spos.y, spos.z, "Empty", 3076);
                            collapsePortalAt(world, spos);
                        }), 100, TimeUnit.MILLISECONDS);
                    }
                    return;
                }
                // Own blocks never roll for the underrock drop
                if (id.startsWith("Fenmenex")) return;
                // In the Under the drop only happens when enabled in the config
                if (isUnderWorld(world.getName()) && !config.underrockDropInUnder) return;
                // Only breaks by players, and by the configured chance
                if (chunk.getComponent(index, PlayerRef.getComponentType()) == null) return;
                // nextDouble is in [0, 1), so a chance of 0 never drops and a chance of 1 always
                // does.
                if (ThreadLocalRandom.current().nextDouble() >= config.underrockDropChance) return;
                // The drop spawns at the centre of the broken block.
                final Vector3d at = new Vector3d(pos.x + 0.5d, pos.y + 0.5d, pos.z + 0.5d);
                world.execute(() -> {
                    try {
                        List<com.hypixel.hytale.server.core.inventory.ItemStack> stacks = new ArrayList<>();
                        stacks.add(new com.hypixel.hytale.server.core.inventory.ItemStack("FenmenexUnderrock", 1));
                        Store<EntityStore> s = world.getEntityStore().getStore();
                        s.addEntities(ItemComponent.generateItemDrops(s, stacks, at, new Rotation3f(0, 0, 0)), AddReason.SPAWN);
                    } catch (Exception e) { logErr("underrock drop failed", e); }
                });
            } catch (Exception e) {
                logErr("PortalBreakSystem failed", e);
            }
        }
    }

    // ---- Underman AI ----

    /** Underman refs per world; only worlds with entries are ticked. */
    private final Map<String, Set<Ref<EntityStore>>> undermenByWorld = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> provokeCooldown = new ConcurrentHashMap<>();
    /** Last time an underman was provoked; within 30 s of it he follows lost players. */
    private final ConcurrentHashMap<UUID, Long> lastProvokedAt = new ConcurrentHashMap<>();
    /** Last blink time per underman. */
    private final ConcurrentHashMap<UUID, Long> lastBlinkAt = new ConcurrentHashMap<>();
    /** Stuck detection: last recorded position per underman + since when he has stayed there. */
    private final ConcurrentHashMap<UUID, Vector3d> stuckPos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> stuckSince = new ConcurrentHashMap<>();
    private ScheduledFuture<?> undermanTask;

    /** Stable identity of an entity, used as map key instead of the ref. */
    static UUID uid(Store<EntityStore> s, Ref<EntityStore> r) {
        try {
            UUIDComponent u = s.getComponent(r, UUIDComponent.getComponentType());
            return u == null ? null : u.getUuid();
        } catch (Exception e) {
            return null;
        }
    }

    /** Registers a spawned underman for the given world. */
    void registerUnderman(String worldName, Ref<EntityStore> ref) {
        // The set is concurrent because the tick removes dead refs while other code may register
        // new ones.
        undermenByWorld.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet()).add(ref);
    }

    private void undermanTick() {
        for (java.util.Map.Entry<String, Set<Ref<EntityStore>>> e : undermenByWorld.entrySet()) {
            // Worlds whose set has emptied are skipped, so no world task is queued for them.
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Set<Ref<EntityStore>> set = e.getValue();
            try {
                // Each world's work is handed to that world's own thread; the set is passed by
                // reference and pruned there.
                world.execute(() -> undermanTickWorld(world, set));
            } catch (Exception ignored) {}
        }
    }

    private void undermanTickWorld(World world, Set<Ref<EntityStore>> set) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // We need players: positions, targets and look vectors
        java.util.List<Ref<EntityStore>> refs = new java.util.ArrayList<>();
        try {
            store.getResource(EntityModule.get().getPlayerSpatialResourceType())
                    .getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0D, refs);
        } catch (Exception ex) {
            return;
        }
        long now = System.currentTimeMillis();
        // Cache per tick: target entity ref and look transform per player
        java.util.Map<Ref<EntityStore>, Ref<EntityStore>> targets = new java.util.HashMap<>();
        java.util.Map<Ref<EntityStore>, Transform> looks = new java.util.HashMap<>();
        for (Ref<EntityStore> r : refs) {
            if (!r.isValid()) continue;
            try {
                // Target and look are computed once per player per tick instead of once per
                // underman.
                targets.put(r, TargetUtil.getTargetEntity(r, 64.0F, store));
                looks.put(r, TargetUtil.getLook(r, store));
            } catch (Exception ignored) {}
        }
        // Housekeeping: prune stale cooldown/tracking entries so the maps don't grow forever
        long pruneBefore = now - 600_000L; // 10 min
        // Entries older than 10 minutes are removed; stuck positions go together with their
        // timestamps so the two maps stay in step.
        provokeCooldown.values().removeIf(t -> t < pruneBefore);
        lastProvokedAt.values().removeIf(t -> t < pruneBefore);
        lastBlinkAt.values().removeIf(t -> t < pruneBefore);
        stuckSince.entrySet().removeIf(e -> {
            if (e.getValue() < pruneBefore) {
                stuckPos.remove(e.getKey());
                return true;
            }
            return false;
        });
        boolean[] pruned = {false};
        for (Ref<EntityStore> root : set) {
            if (root == null || !root.isValid()) {
                // Invalid refs are dropped from the live set; a census is run afterwards only when
                // something was pruned.
                set.remove(root);
                pruned[0] = true;
                continue;
            }
            UUID rootId = uid(store, root);
            if (rootId == null) continue;
            TransformComponent rtc = (TransformComponent) store.getComponent(root, TransformComponent.getComponentType());
            if (rtc == null) continue;
            Vector3d mp = rtc.getPosition();
            // Aggression: a player within 64 blocks who targets the underman and looks at his eyes (y + 3.2)
            Ref<EntityStore> trigger = null;
            double nearestPlayer = Double.MAX_VALUE;
            Ref<EntityStore> nearestRef = null;
            for (Ref<EntityStore> p : refs) {
                if (!p.isValid()) continue;
                TransformComponent ptc = (TransformComponent) store.getComponent(p, TransformComponent.getComponentType());
                if (ptc == null) continue;
                Vector3d pp = ptc.getPosition();
                double dx = mp.x() - pp.x(), dy = mp.y() - pp.y(), dz = mp.z() - pp.z();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Players beyond 64 blocks neither provoke nor count as nearest.
                if (d > 64.0D) continue;
                if (d < nearestPlayer) { nearestPlayer = d; nearestRef = p; }
                // All three checks must hold: the player targets this underman, looks at its eyes,
                // and stands in front of it; the first such player wins.
                if (root.equals(targets.get(p)) && isLookingAtEyes(looks.get(p), mp) && isFacingPlayer(store, root, rtc, looks.get(p))) {
                    trigger = p;
                    break;
                }
            }
            if (trigger != null) {
                // At most one provocation per underman every 5 s
                Long lastHit = provokeCooldown.get(rootId);
                // At most one provocation per 5 s; the token 0.01 damage from the player is what
                // marks the player as the source.
                if (lastHit == null || now - lastHit > 5_000L) {
                    provokeCooldown.put(rootId, now);
                    lastProvokedAt.put(rootId, now);
                    try {
                        store.invoke(root, new Damage(new Damage.EntitySource(trigger),
                                DamageCause.ENVIRONMENT, 0.01f));
                    } catch (Exception ignored) {}
                }
            } else if (nearestPlayer > 16.0D
                    && lastProvokedAt.getOrDefault(rootId, 0L) > now - 30_000L
                    && nearestRef != null) {
                // Provoked recently and the nearest player is more than 16 blocks away: blink towards him
                TransformComponent ptc = (TransformComponent) store.getComponent(nearestRef, TransformComponent.getComponentType());
                if (ptc != null) blinkTowards(world, store, root, rtc, ptc.getPosition());
            } else if ((nearestRef == null || nearestPlayer > 24.0)
                    && ThreadLocalRandom.current().nextDouble() < 0.01) {
                // Passive: occasional random blink when no player is within 24 blocks
                blinkTeleport(world, store, root, rtc, 4);
            }
            // Stuck detection: no movement for > 8 s → blink towards the nearest player if provoked, else a random 8-block blink
            Vector3d last = stuckPos.get(rootId);
            // Moving more than 0.5 blocks (0.25 squared) resets the stuck timer; smaller drift
            // still counts as standing still.
            if (last == null || sqDist(last, mp) > 0.25D) {
                stuckPos.put(rootId, new Vector3d(mp.x(), mp.y(), mp.z()));
                stuckSince.put(rootId, now);
            } else if (now - stuckSince.getOrDefault(rootId, now) > 8_000L) {
                if (lastProvokedAt.getOrDefault(rootId, 0L) > now - 30_000L && nearestRef != null) {
                    TransformComponent ptc = (TransformComponent) store.getComponent(nearestRef, TransformComponent.getComponentType());
                    if (ptc != null) blinkTowards(world, store, root, rtc, ptc.getPosition());
                } else {
                    blinkTeleport(world, store, root, rtc, 8);
                }
                stuckSince.put(rootId, now); // give them a fresh window
            }
        }
        if (pruned[0]) censusWorld(world);
    }

    /** Squared distance between two positions. */
    private static double sqDist(Vector3d a, Vector3d b) {
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /** True when the underman's horizontal facing points towards the player (positive dot product),
     *  or when the player stands almost on top of him. */
    private boolean isFacingPlayer(Store<EntityStore> store, Ref<EntityStore> man, TransformComponent myTc, Transform pl) {
        if (pl == null) return false;
        double lx;
        double lz;
        try {
            Vector3d look = TargetUtil.getLook(man, store).getDirection();
            lx = look.x();
            lz = look.z();
        } catch (Exception e) {
            float yaw = myTc.getRotation().yaw();
            // Fallback when no look transform is available: a yaw of 0 faces negative z, matching
            // -sin/-cos of the stored rotation.
            lx = -Math.sin(yaw);
            lz = -Math.cos(yaw);
        }
        Vector3d pp = pl.getPosition();
        Vector3d mp = myTc.getPosition();
        double dx = pp.x() - mp.x(), dz = pp.z() - mp.z();
        // Within 0.5 blocks horizontally (0.25 squared) the direction to the player is unstable,
        // so facing is taken as true.
        if (dx * dx + dz * dz < 0.25D) return true; // So close that facing is irrelevant
        // Only horizontal components are used; a positive dot product means the player is anywhere
        // in the front half-plane.
        return lx * dx + lz * dz > 0.0D;
    }

    /** True when the player's look direction points at the target's eye centre (y + 3.2)
     *  within a narrow cone that widens as the player gets closer. */
    private boolean isLookingAtEyes(Transform pl, Vector3d target) {
        if (pl == null) return false;
        Vector3d pp = pl.getPosition();
        Vector3d look = pl.getDirection();
        double ll = Math.sqrt(look.x() * look.x() + look.y() * look.y() + look.z() * look.z());
        // A zero-length look vector cannot point anywhere, so it never triggers and never divides
        // by zero.
        if (ll < 1e-6) return false;
        double dx = target.x() - pp.x();
        // The eye point sits 3.2 above the entity position; dy is measured from the player
        // position as returned by the look transform.
        double dy = (target.y() + 3.2D) - pp.y();
        double dz = target.z() - pp.z();
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A player standing exactly at the eye point counts as looking, which also avoids dividing
        // by zero below.
        if (dl < 1e-6) return true;
        double dot = (look.x() * dx + look.y() * dy + look.z() * dz) / (ll * dl);
        // The allowed angle shrinks with distance: the cosine must exceed 1 - 0.025/dl, so at 1
        // block that is 0.975 (about 13 degrees), at 25 blocks 0.999 (about 2.6 degrees); below 1
        // block the divisor is clamped to 1 so the cone never widens past the 1-block value.
        double tol = 0.025D / Math.max(1.0, dl);
        return dot > 1.0D - tol;
    }

}
