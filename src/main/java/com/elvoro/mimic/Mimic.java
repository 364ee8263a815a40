/*
 * Turns vindicators into look-alikes of online players that watch for eye contact, chase, grab a
 * player and teleport them into an unlit underground spot, then vanish. Each mimic is a mob tagged
 * in its persistent data and tracked in the mimics map. A repeating task moves each one through
 * wandering, chasing and transporting. A grab freezes, blinds and protects the victim while a
 * column search finds a dark standing spot, and after the configured delay the victim is moved
 * there. Event handlers guard the carried victim, clean up on death, quit and removal, and
 * re-register tagged mobs when chunks load, while the LibsDisguises plugin, when enabled, supplies
 * the player appearance.
 */
package com.elvoro.mimic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Raider;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Acts as the plugin, its event listener, and the executor and tab completer of the mimic command,
 * so all these roles share one mimics map and one set of loaded settings.
 */
public final class Mimic extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Only these materials may appear in a mimic's main hand; ensureHeldTool discards any stored
     * tool name that does not match one of them.
     */
    private static final List<Material> HELD_TOOLS = List.of(
            Material.WOODEN_SWORD, Material.WOODEN_AXE, Material.WOODEN_PICKAXE, Material.WOODEN_SHOVEL, Material.WOODEN_HOE, Material.WOODEN_SPEAR,
            Material.COPPER_SWORD, Material.COPPER_AXE, Material.COPPER_PICKAXE, Material.COPPER_SHOVEL, Material.COPPER_HOE, Material.COPPER_SPEAR,
            Material.IRON_SWORD, Material.IRON_AXE, Material.IRON_PICKAXE, Material.IRON_SHOVEL, Material.IRON_HOE, Material.IRON_SPEAR
    );
    /**
     * Stored under the held-tool key when the roll gave no tool, so an empty hand is remembered
     * across reloads instead of being rolled again.
     */
    private static final String NO_HELD_TOOL = "none";

    /**
     * The phase picks which tick method runs: WANDERING looks for eye contact, CHASING follows one
     * player until caught or lost, and TRANSPORTING holds the victim until a destination is chosen
     * and its delay has passed.
     */
    private enum Phase {
        WANDERING,
        CHASING,
        TRANSPORTING
    }

    private record GridPosition(int x, int y, int z) {}
    /**
     * The selection string only labels the log line, either vertical-loaded or vertical-expanded.
     */
    private record CaveDestination(Location location, String selection) {}
    /**
     * candidatesAway holds the members of candidates that are at least the configured horizontal
     * distance from every other player.
     */
    private record CaveSearchResult(List<Location> candidates, List<Location> candidatesAway) {}

    /**
     * Runtime state for one mob; it is never written to the entity, so a mob re-registered after a
     * restart or chunk load starts again in WANDERING with only its stored player name.
     */
    private static final class MimicState {
        /**
         * May be null when no eligible player is online, and may change when syncAppearance picks
         * a replacement for a player who left.
         */
        private String mimicName;
        private boolean showingPlayerAppearance;
        private Phase phase = Phase.WANDERING;
        /**
         * Set only while CHASING; cleared on every return to wandering and at the grab.
         */
        private UUID chaseTarget;
        private UUID victim;
        /**
         * Wall-clock milliseconds; the chase timeout is measured from this value.
         */
        private long chaseStartedAt;
        /**
         * Long.MAX_VALUE from the grab until a destination is found, so the transport cannot
         * complete before a search succeeds.
         */
        private long transportDueAt;
        private Location caveDestination;
        /**
         * Holds a failed search back for 3000 ms so the column scan does not run on every step.
         */
        private long nextDestinationSearchAt;
        private boolean darkCaveWarningLogged;
        private long nextAppearanceSyncAt;
        /**
         * The victimWas fields are a snapshot taken at the grab so restoreVictimAfterTransport can
         * put back the victim's invulnerability, gravity, sneaking, blindness effect, pose and
         * rotation.
         */
        private boolean victimWasInvulnerable;
        private boolean victimWasGravity;
        private boolean victimWasSneaking;
        private PotionEffect victimWasBlindness;
        private Pose victimWasPose;
        private float victimWasYaw;
        private float victimWasPitch;

        private MimicState(String mimicName) {
            this.mimicName = mimicName;
        }
    }

    private final Random random = new Random();
    /**
     * Keyed by entity UUID; entries are dropped on death or removal, or when the tick finds the
     * entity gone or no longer tagged.
     */
    private final Map<UUID, MimicState> mimics = new HashMap<>();
    /**
     * Mobs waiting for the delayed removal scheduled by despawnMimic; onDisable removes any still
     * listed.
     */
    private final Set<UUID> pendingDespawns = new HashSet<>();

    /**
     * Created in onEnable; hasMarker treats a null marker key as an untagged mob.
     */
    private NamespacedKey markerKey;
    private NamespacedKey mimickedPlayerKey;
    private NamespacedKey heldToolKey;
    private NamespacedKey heldToolRollKey;

    /**
     * Loaded by reloadSettings, each clamped into a fixed range so a bad config value cannot
     * disable the limits.
     */
    private double detectionRange;
    private double catchDistance;
    private double movementSpeed;
    private double followRange;
    private int maxCaveSearchRadius;
    private int maxCaveSearchDepth;
    private int maximumCaveLight;
    private int maximumSearchNodes;
    private int maximumChunkLoadsPerSearch;
    private double minimumDistanceFromOtherPlayers;
    private double heldToolChance;
    private long transportDelayMillis;
    private long chaseTimeoutMillis;
    private boolean naturalSpawning;
    private double naturalSpawnChance;

    @Override
    public void onEnable() {
        // Keys must exist before the entity scan and before any handler calls hasMarker.
        markerKey = new NamespacedKey(this, "mimic");
        mimickedPlayerKey = new NamespacedKey(this, "mimicked_player");
        heldToolKey = new NamespacedKey(this, "held_tool");
        heldToolRollKey = new NamespacedKey(this, "held_tool_50_percent_roll");

        saveDefaultConfig();
        // Settings load before the scan because registerLoadedMimic applies movement speed and
        // follow range from them.
        reloadSettings();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared for the plugin, so the guard
        // avoids a crash on enable.
        if (getCommand("mimic") != null) {
            getCommand("mimic").setExecutor(this);
            getCommand("mimic").setTabCompleter(this);
        }

        // Picks up tagged mobs already in loaded chunks; later chunks are handled by
        // onEntitiesLoad.
        scanLoadedEntities();
        // The first step runs after 20 ticks, then every 2 ticks.
        Bukkit.getScheduler().runTaskTimer(this, this::tickMimics, 20L, 2L);
        getLogger().info("Mimic enabled. Natural spawn chance: " + (naturalSpawnChance * 100.0D) + "%. ");
    }

    @Override
    public void onDisable() {
        // Each tracked mob gives back its victim and loses its disguise, so no player stays
        // frozen, invulnerable or blinded after the plugin stops; the mob stays in the world,
        // still tagged, and is registered again on the next enable.
        for (UUID uuid : new HashSet<>(mimics.keySet())) {
            Mob mob = Bukkit.getEntity(uuid) instanceof Mob found ? found : null;
            releaseVictim(mob, mimics.get(uuid));
            if (mob != null) removeDisguise(mob);
        }
        mimics.clear();
        // Mobs still waiting for their delayed removal are removed here, since that task may not
        // get to run once the plugin is disabled.
        for (UUID uuid : new HashSet<>(pendingDespawns)) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null) entity.remove();
        }
        pendingDespawns.clear();
    }

    /**
     * reloadConfig rereads the file and each missing key falls back to the default passed with it;
     * for example a detection-range of 100 is stored as 64.
     */
    private void reloadSettings() {
        reloadConfig();
        detectionRange = clamp(getConfig().getDouble("detection-range", 24.0D), 8.0D, 64.0D);
        catchDistance = clamp(getConfig().getDouble("catch-distance", 1.45D), 1.0D, 3.0D);
        movementSpeed = clamp(getConfig().getDouble("movement-speed", 0.34D), 0.1D, 0.8D);
        followRange = clamp(getConfig().getDouble("follow-range", 40.0D), 16.0D, 96.0D);
        maxCaveSearchRadius = clamp(getConfig().getInt("cave-search.radius", 256), 8, 256);
        maxCaveSearchDepth = clamp(getConfig().getInt("cave-search.depth", 128), 8, 128);
        maximumCaveLight = clamp(getConfig().getInt("cave-search.maximum-light-level", 0), 0, 15);
        maximumSearchNodes = clamp(getConfig().getInt("cave-search.maximum-search-nodes", 200000), 2000, 300000);
        maximumChunkLoadsPerSearch = clamp(getConfig().getInt("cave-search.maximum-chunk-loads-per-search", 8), 0, 64);
        minimumDistanceFromOtherPlayers = clamp(getConfig().getDouble("cave-search.minimum-distance-from-other-players", 16.0D), 0.0D, 96.0D);
        heldToolChance = clamp(getConfig().getDouble("appearance.held-tool-chance", 0.50D), 0.0D, 1.0D);
        // Seconds become milliseconds with a floor: a delay of 0 s gives 0 ms, raised to 250, and
        // a chase timeout of 3 s gives 3000 ms, raised to 5000.
        transportDelayMillis = Math.max(250L, getConfig().getLong("transport-delay-seconds", 2L) * 1000L);
        chaseTimeoutMillis = Math.max(5000L, getConfig().getLong("chase-timeout-seconds", 45L) * 1000L);
        naturalSpawning = getConfig().getBoolean("natural-spawn.enabled", true);
        naturalSpawnChance = clamp(getConfig().getDouble("natural-spawn.chance", 0.008D), 0.0D, 1.0D);
    }

    /**
     * Limits value to the inclusive range by raising it to the minimum first, then lowering it to
     * the maximum.
     */
    private double clamp(double value, double minimum, double maximum) {
        return Math.min(maximum, Math.max(minimum, value));
    }

    private int clamp(int value, int minimum, int maximum) {
        return Math.min(maximum, Math.max(minimum, value));
    }

    /**
     * Replaces a naturally spawning creeper with a mimic at the same spot, with probability
     * naturalSpawnChance.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNaturalCreeperSpawn(CreatureSpawnEvent event) {
        // Only NATURAL spawns qualify, so creepers from spawners, eggs or commands are never
        // replaced.
        if (!naturalSpawning || event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        if (!(event.getEntity() instanceof Creeper) || hasMarker((Mob) event.getEntity())) return;
        // Passes when the roll is below the chance; the default 0.008 lets about 8 of every 1000
        // natural creepers through.
        if (random.nextDouble() >= naturalSpawnChance) return;

        // The creeper is cancelled only after a player to impersonate is found, so with nobody
        // eligible online it spawns normally.
        Player mimic = chooseConnectedPlayer();
        if (mimic == null) return;
        event.setCancelled(true);
        spawnAt(event.getLocation(), mimic);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        // Nothing may mount a mimic except its own victim during TRANSPORTING; every other mount,
        // including by non-players, is cancelled.
        if (!(event.getMount() instanceof Mob mob) || !hasMarker(mob)) return;
        MimicState state = mimics.get(mob.getUniqueId());
        if (state == null || state.phase != Phase.TRANSPORTING || !(event.getEntity() instanceof Player player)
                || state.victim == null || !state.victim.equals(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs even when another plugin already cancelled the exit, and cancels it only for the victim
     * being transported; other exits are left as they are.
     */
    @EventHandler(ignoreCancelled = false)
    public void onVehicleExit(VehicleExitEvent event) {
        if (!(event.getVehicle() instanceof Mob mob) || !(event.getExited() instanceof Player player)) return;
        MimicState state = mimics.get(mob.getUniqueId());
        if (state != null && state.phase == Phase.TRANSPORTING && state.victim != null && state.victim.equals(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST priority makes this cancellation apply after lower-priority handlers, to every kind
     * of damage while the player is carried.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCarriedPlayerDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && isCarriedPlayer(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMimicAttack(EntityDamageByEntityEvent event) {
        // Mimics never deal damage by direct attack; their attack damage attribute is also set to
        // zero.
        if (event.getDamager() instanceof Mob mob && hasMarker(mob)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMimicDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !hasMarker(mob)) return;
        // The map entry may already be gone, in which case releaseVictim receives null and does
        // nothing.
        releaseVictim(mob, mimics.remove(mob.getUniqueId()));
        removeDisguise(mob);
        spawnDarkBurst(mob.getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMimicRemove(EntityRemoveEvent event) {
        // Also fires for removals made by despawnMimic; by then the state has been removed, so
        // only the disguise and the pending entry are cleared.
        if (!(event.getEntity() instanceof Mob mob) || !hasMarker(mob)) return;
        pendingDespawns.remove(mob.getUniqueId());
        releaseVictim(mob, mimics.remove(mob.getUniqueId()));
        removeDisguise(mob);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        releasePlayerFromMimics(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        releasePlayerFromMimics(event.getEntity().getUniqueId());
    }

    /**
     * Frees the player from each mimic holding them. releaseVictim runs while the phase is still
     * TRANSPORTING so it restores the carrier's AI and gravity; resetting the phase first would
     * leave the mob frozen.
     */
    private void releasePlayerFromMimics(UUID playerId) {
        for (UUID uuid : new HashSet<>(mimics.keySet())) {
            MimicState state = mimics.get(uuid);
            if (state == null || state.victim == null || !state.victim.equals(playerId)) continue;
            Mob mob = Bukkit.getEntity(uuid) instanceof Mob found ? found : null;
            releaseVictim(mob, state);
            state.victim = null;
            state.phase = Phase.WANDERING;
            state.chaseTarget = null;
        }
    }

    /**
     * Advances every mimic by one step; runs on the 2-tick timer.
     */
    private void tickMimics() {
        long now = System.currentTimeMillis();
        // Iterates a copy because entries are removed inside the loop.
        for (UUID uuid : new HashSet<>(mimics.keySet())) {
            Entity entity = Bukkit.getEntity(uuid);
            // Bukkit.getEntity finds only loaded entities, so a mimic in an unloaded chunk loses
            // its state here and gets a fresh one from onEntitiesLoad.
            if (!(entity instanceof Mob mob) || !mob.isValid() || mob.isDead() || !hasMarker(mob)) {
                mimics.remove(uuid);
                continue;
            }
            MimicState state = mimics.get(uuid);
            if (state == null) continue;
            // Appearance is resynced at most once per second per mob.
            if (now >= state.nextAppearanceSyncAt) {
                syncAppearance(mob, state);
                state.nextAppearanceSyncAt = now + 1000L;
            }
            if (state.phase == Phase.WANDERING) tickWandering(mob, state);
            else if (state.phase == Phase.CHASING) tickChasing(mob, state, now);
            else tickTransporting(mob, state, now);
        }
    }

    private void tickWandering(Mob mob, MimicState state) {
        // Clearing the target on each step keeps the vindicator's own AI from attacking players
        // while wandering.
        mob.setTarget(null);
        Player eyeContact = findEyeContact(mob);
        if (eyeContact == null) return;

        state.phase = Phase.CHASING;
        state.chaseTarget = eyeContact.getUniqueId();
        state.chaseStartedAt = System.currentTimeMillis();
        mob.setTarget(eyeContact);
        getLogger().info("Eye contact detected for " + eyeContact.getName() + ".");
    }

    private void tickChasing(Mob mob, MimicState state, long now) {
        // The chase ends as soon as the target is offline, dead, a spectator, or in another world.
        Player target = state.chaseTarget == null ? null : Bukkit.getPlayer(state.chaseTarget);
        if (!isEligibleTarget(target) || !target.getWorld().equals(mob.getWorld())) {
            returnToWandering(mob, state);
            return;
        }

        mob.setTarget(target);
        // Squared distances are compared; the default catch distance 1.45 allows 2.1025. A target
        // already riding something or carried by another mimic cannot be caught.
        if (mob.getLocation().distanceSquared(target.getLocation()) <= catchDistance * catchDistance
                && !target.isInsideVehicle() && !isCarriedPlayer(target)) {
            beginTransport(mob, state, target, now);
            return;
        }

        // Both checks must hold: after the timeout (default 45 s) the chase still continues while
        // the mob can see its target.
        if (now - state.chaseStartedAt > chaseTimeoutMillis && !mob.hasLineOfSight(target)) {
            returnToWandering(mob, state);
        }
    }

    private void tickTransporting(Mob mob, MimicState state, long now) {
        Player victim = state.victim == null ? null : Bukkit.getPlayer(state.victim);
        // Losing the victim ends the transport with no teleport: the victim is restored if still
        // online and the mob is despawned.
        if (!isEligibleTarget(victim) || !victim.getWorld().equals(mob.getWorld())) {
            releaseVictim(mob, state);
            mimics.remove(mob.getUniqueId());
            despawnMimic(mob);
            return;
        }

        // Freeze, invulnerability, gravity and pose are applied again on every step and the victim
        // is moved back behind the mob, so any change made since the last step is overridden.
        if (victim.getVehicle() == mob) victim.leaveVehicle();
        mob.setTarget(null);
        mob.setAI(false);
        mob.setGravity(false);
        victim.setInvulnerable(true);
        victim.setGravity(false);
        victim.setPose(Pose.SWIMMING, true);
        positionDraggedVictim(mob, victim);

        // Until a destination exists the step only searches, at most once every 3 seconds;
        // transportDueAt is set only when a search succeeds.
        if (state.caveDestination == null) {
            if (now >= state.nextDestinationSearchAt) selectTransportDestination(state, victim, now);
            return;
        }
        // Waits out transportDelayMillis after the destination was picked.
        if (now < state.transportDueAt) return;

        completeTransport(mob, state, victim);
    }

    /**
     * Keeps the victim 0.85 blocks behind the mob and 0.20 lower, turned to face away from it.
     */
    private void positionDraggedVictim(Mob mob, Player victim) {
        if (victim == null || !victim.isOnline()) return;
        // The horizontal part of the mob's facing; when it looks straight up or down this is near
        // zero and normalizing would give NaN, so +Z is used instead.
        Vector backwards = mob.getLocation().getDirection().setY(0.0D);
        if (backwards.lengthSquared() < 0.00000001D) backwards = new Vector(0.0D, 0.0D, 1.0D);
        else backwards.normalize();
        // Example: a mob at x 10, z 10 facing +X gives a backwards step of (0.85, 0, 0), placing
        // the victim at x 9.15, z 10.
        Location dragged = mob.getLocation().clone().subtract(backwards.multiply(0.85D));
        dragged.setY(mob.getLocation().getY() - 0.20D);
        dragged.setYaw(normalizeYaw(mob.getYaw() + 180.0F));
        dragged.setPitch(0.0F);
        victim.teleport(dragged);
        victim.setRotation(dragged.getYaw(), 0.0F);
    }

    private void applyGrabBlindness(Player victim) {
        // Existing blindness was saved by beginTransport; it is removed so this endless effect
        // without particles or icon takes its place.
        victim.removePotionEffect(PotionEffectType.BLINDNESS);
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS,
                Integer.MAX_VALUE,
                0,
                false,
                false,
                false
        ));
    }

    /**
     * Maps a yaw into -180..180: 170 + 180 = 350 becomes -10, and -200 becomes 160.
     */
    private float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        return normalized < -180.0F ? normalized + 360.0F : normalized > 180.0F ? normalized - 360.0F : normalized;
    }

    /**
     * Returns the nearest eligible player within detectionRange who shares the mob's world, is in
     * its line of sight, and is looking at it while the mob faces them; null when none qualify.
     */
    private Player findEyeContact(Mob mob) {
        double rangeSquared = detectionRange * detectionRange;
        Player best = null;
        double closest = Double.MAX_VALUE;
        for (Player player : eligiblePlayers()) {
            if (isCarriedPlayer(player) || !player.getWorld().equals(mob.getWorld())) continue;
            if (player.getLocation().distanceSquared(mob.getLocation()) > rangeSquared) continue;
            // The mob's test at 0.05 accepts a player anywhere roughly in front of it, while the
            // player's test at 0.72 needs them to look within about 44 degrees of the mob's eyes.
            if (!mob.hasLineOfSight(player) || !isFacing(mob, player, 0.05D) || !isFacing(player, mob, 0.72D)) continue;
            double distance = player.getLocation().distanceSquared(mob.getLocation());
            if (distance < closest) {
                closest = distance;
                best = player;
            }
        }
        return best;
    }

    /**
     * Both vectors are unit length, so the dot product is the cosine of the angle between the gaze
     * and the line to the target's eyes; coinciding eyes give NaN and the test fails.
     */
    private boolean isFacing(LivingEntity observer, LivingEntity target, double minimumDot) {
        Vector direction = observer.getEyeLocation().getDirection().normalize();
        Vector toTarget = target.getEyeLocation().toVector().subtract(observer.getEyeLocation().toVector()).normalize();
        return direction.dot(toTarget) >= minimumDot;
    }

    private void beginTransport(Mob mob, MimicState state, Player victim, long now) {
        // Everything the victim had is saved before anything on the victim is changed, since
        // restoreVictimAfterTransport puts back exactly these values.
        state.phase = Phase.TRANSPORTING;
        state.victim = victim.getUniqueId();
        state.chaseTarget = null;
        state.caveDestination = null;
        // A destination search is allowed on the very next step.
        state.nextDestinationSearchAt = now;
        state.transportDueAt = Long.MAX_VALUE;
        state.darkCaveWarningLogged = false;
        state.victimWasInvulnerable = victim.isInvulnerable();
        state.victimWasGravity = victim.hasGravity();
        state.victimWasSneaking = victim.isSneaking();
        state.victimWasBlindness = victim.getPotionEffect(PotionEffectType.BLINDNESS);
        state.victimWasPose = victim.getPose();
        state.victimWasYaw = victim.getLocation().getYaw();
        state.victimWasPitch = victim.getLocation().getPitch();
        mob.setTarget(null);
        mob.setAI(false);
        mob.setGravity(false);
        victim.setInvulnerable(true);
        victim.setGravity(false);
        applyGrabBlindness(victim);
        victim.setSneaking(false);
        victim.setPose(Pose.SWIMMING, true);
        positionDraggedVictim(mob, victim);
        // Clears accumulated fall distance so it is not applied as damage once gravity returns.
        victim.setFallDistance(0.0F);
        Location screamLocation = victim.getLocation();
        long screamSeed = random.nextLong();
        // Both plays share one seed so the same sound variant is layered; Player.playSound is
        // heard only by that player.
        victim.playSound(screamLocation, Sound.ENTITY_ENDERMAN_DEATH, SoundCategory.MASTER, 1.0F, 0.35F, screamSeed);
        victim.playSound(screamLocation, Sound.ENTITY_ENDERMAN_DEATH, SoundCategory.MASTER, 0.5F, 0.35F, screamSeed);
        getLogger().info("Caught " + victim.getName() + "; searching vertical columns for a safe unlit destination.");
    }

    /**
     * Stores a destination and due time on success; on failure retries after 3000 ms and warns
     * once until a later success resets the flag.
     */
    private void selectTransportDestination(MimicState state, Player victim, long now) {
        CaveDestination selected = findDarkCaveDestination(victim.getLocation(), victim);
        if (selected == null) {
            state.nextDestinationSearchAt = now + 3000L;
            if (!state.darkCaveWarningLogged) {
                getLogger().warning("No safe unlit destination found for " + victim.getName()
                        + " in the bounded vertical-column search; retrying while holding player.");
                state.darkCaveWarningLogged = true;
            }
            return;
        }

        state.darkCaveWarningLogged = false;
        // A destination that becomes bright during the delay is rejected before the transport completes.
        Location destination = selected.location();
        Block destinationBlock = destination.getBlock();
        // A clone is stored so the saved destination cannot be changed through the search result.
        state.caveDestination = destination.clone();
        // With the default delay of 2 s, a selection at time T completes at T + 2000 ms or the
        // first step after.
        state.transportDueAt = now + transportDelayMillis;
        getLogger().info("Transporting " + victim.getName() + " to unlit space at " + formatLocation(destination)
                + " (direct teleport, selection=" + selected.selection()
                + ", sky light=" + destinationBlock.getLightFromSky()
                + ", block light=" + destinationBlock.getLightFromBlocks() + ").");
    }

    /**
     * Moves the victim and mob to the destination, restores both, and despawns the mob. A spot
     * that is no longer dark or safe, or a rejected teleport, instead releases the victim where
     * they are.
     */
    private void completeTransport(Mob mob, MimicState state, Player victim) {
        Location destination = state.caveDestination;
        // Conditions may change during the delay; never complete a now-bright transport.
        if (!isValidDarkDestination(destination)) {
            getLogger().warning("The selected cave became invalid before transport completed for " + victim.getName()
                    + "; releasing the player safely.");
            releaseVictim(mob, state);
            returnToWandering(mob, state);
            return;
        }

        if (!victim.teleport(destination)) {
            getLogger().warning("Teleport was rejected for " + victim.getName() + "; releasing the player safely.");
            releaseVictim(mob, state);
            returnToWandering(mob, state);
            return;
        }

        // The mob follows the victim, then its state is cleared before the restores so the victim
        // is no longer seen as carried.
        mob.teleport(destination);
        state.phase = Phase.WANDERING;
        state.victim = null;
        state.chaseTarget = null;
        state.caveDestination = null;
        if (victim.getVehicle() == mob) victim.leaveVehicle();
        restoreVictimAfterTransport(victim, state);
        restoreCarrierAfterTransport(mob);
        victim.setFallDistance(0.0F);
        spawnDarkBurst(destination);
        victim.playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.45F);
        getLogger().info("Transport complete for " + victim.getName() + " by direct teleport.");
        // Removed from the map before despawnMimic so the later removal event finds no state to
        // release.
        mimics.remove(mob.getUniqueId());
        despawnMimic(mob);
    }

    /**
     * True only when the location has a world and its block is still a safe, fully unlit stand.
     */
    private boolean isValidDarkDestination(Location destination) {
        World world = destination == null ? null : destination.getWorld();
        return world != null && isDarkCaveSpot(world, new GridPosition(
                destination.getBlockX(), destination.getBlockY(), destination.getBlockZ()));
    }

    /**
     * Two passes: the first uses only loaded chunks; the second may load up to
     * maximumChunkLoadsPerSearch chunks and draws a fresh random sample of columns. Null when both
     * find nothing.
     */
    private CaveDestination findDarkCaveDestination(Location origin, Player victim) {
        List<Player> otherPlayers = otherPlayers(victim, origin.getWorld());

        CaveSearchResult loaded = searchDarkCaves(origin, otherPlayers, false);
        Location loadedDestination = chooseDestination(loaded);
        if (loadedDestination != null) return new CaveDestination(loadedDestination, "vertical-loaded");
        CaveSearchResult expanded = searchDarkCaves(origin, otherPlayers, true);
        Location expandedDestination = chooseDestination(expanded);
        if (expandedDestination == null) return null;
        return new CaveDestination(expandedDestination, "vertical-expanded");
    }

    private Location chooseDestination(CaveSearchResult result) {
        // Prefer candidates away from other players; otherwise pick any candidate.
        List<Location> pool = result.candidatesAway().isEmpty() ? result.candidates() : result.candidatesAway();
        return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
    }

    /**
     * Scans random vertical columns within the radius below the origin and collects safe unlit
     * standing spots.
     */
    private CaveSearchResult searchDarkCaves(Location origin, List<Player> otherPlayers, boolean loadChunks) {
        World world = origin.getWorld();
        if (world == null) return new CaveSearchResult(List.of(), List.of());
        boolean shouldMoveAway = !otherPlayers.isEmpty();

        // The range starts 3 blocks below the origin. Example: origin Y 64, depth 128, world floor
        // -64 gives minimumY -63 and maximumY 61, a range of 125.
        int minimumY = Math.max(world.getMinHeight() + 1, origin.getBlockY() - maxCaveSearchDepth);
        int maximumY = Math.min(world.getMaxHeight() - 3, origin.getBlockY() - 3);
        if (maximumY < minimumY) return new CaveSearchResult(List.of(), List.of());
        // With radius 256 the square is 513 by 513, or 263169 columns; with 200000 nodes and a
        // 125-block range, at most 1600 columns are sampled.
        int diameter = (maxCaveSearchRadius * 2) + 1;
        int maximumColumns = diameter * diameter;
        int verticalRange = maximumY - minimumY + 1;
        int columnBudget = Math.max(1, maximumSearchNodes / verticalRange);
        // The column under the origin is checked first; further columns are sampled at random
        // until a usable candidate is found or the search budget runs out.
        Set<Long> sampledColumns = new HashSet<>();
        Set<Long> searchChunks = new HashSet<>();
        List<Location> candidates = new ArrayList<>();
        List<Location> candidatesAway = new ArrayList<>();
        int processed = 0;
        int scannedColumns = 0;
        while (processed < maximumSearchNodes && scannedColumns < columnBudget
                && sampledColumns.size() < maximumColumns) {
            // The first sample is the origin's own column; later ones are uniform over the square.
            int x = sampledColumns.isEmpty() ? origin.getBlockX()
                    : origin.getBlockX() + random.nextInt(diameter) - maxCaveSearchRadius;
            int z = sampledColumns.isEmpty() ? origin.getBlockZ()
                    : origin.getBlockZ() + random.nextInt(diameter) - maxCaveSearchRadius;
            // Packs x into the high 32 bits and z into the low 32 bits, giving one distinct key
            // per column.
            long columnKey = (((long) x) << 32) ^ (z & 0xffffffffL);
            // A column drawn again is skipped without counting toward the column budget.
            if (!sampledColumns.add(columnKey)) continue;
            scannedColumns++;
            GridPosition column = new GridPosition(x, maximumY, z);
            // A column whose chunk is not loaded and cannot be loaded still uses budget but scans
            // no blocks.
            if (!ensureSearchChunk(world, column, searchChunks, loadChunks)) continue;

            // Scans top down, and each block visited counts as one node toward maximumSearchNodes.
            for (int y = maximumY; y >= minimumY && processed < maximumSearchNodes; y--) {
                processed++;
                GridPosition position = new GridPosition(x, y, z);
                if (!isDarkCaveSpot(world, position)) continue;
                Location candidate = new Location(world, x + 0.5D, y, z + 0.5D);
                candidates.add(candidate);
                if (shouldMoveAway && isAwayFromOtherPlayers(candidate, otherPlayers)) {
                    candidatesAway.add(candidate);
                }
            }
            // With no other players, the first column holding a candidate ends the search;
            // otherwise only a column holding an away candidate does. The whole column is always
            // scanned, so it can add several candidates.
            if ((!shouldMoveAway && !candidates.isEmpty()) || !candidatesAway.isEmpty()) break;
        }
        return new CaveSearchResult(candidates, candidatesAway);
    }

    /**
     * Returns whether the column's chunk is loaded, loading it first when allowed and while this
     * search is under its chunk cap; a cap of 0 means no chunk is loaded.
     */
    private boolean ensureSearchChunk(World world, GridPosition position, Set<Long> searchChunks, boolean loadChunk) {
        int chunkX = position.x() >> 4;
        int chunkZ = position.z() >> 4;
        if (world.isChunkLoaded(chunkX, chunkZ)) return true;
        if (!loadChunk) return false;
        long key = (((long) chunkX) << 32) ^ (chunkZ & 0xffffffffL);
        // Once the cap is reached, only chunks already attempted in this search may be checked
        // again.
        if (!searchChunks.contains(key) && searchChunks.size() >= maximumChunkLoadsPerSearch) return false;
        if (!searchChunks.add(key)) return world.isChunkLoaded(chunkX, chunkZ);
        // The per-search chunk ceiling keeps the work bounded.
        world.getChunkAt(chunkX, chunkZ);
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    private String formatLocation(Location location) {
        return location.getWorld().getName() + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Eligible players in the given world other than the victim.
     */
    private List<Player> otherPlayers(Player victim, World world) {
        List<Player> players = new ArrayList<>();
        for (Player player : eligiblePlayers()) {
            if (player.getUniqueId().equals(victim.getUniqueId())) continue;
            if (player.getWorld().equals(world)) players.add(player);
        }
        return players;
    }

    /**
     * Uses horizontal distance only. Example: minimum 16 gives 256; a player 10 blocks east and 10
     * south is at 200, so the spot is not away. A minimum of 0 makes every spot away.
     */
    private boolean isAwayFromOtherPlayers(Location location, List<Player> otherPlayers) {
        double minimumDistanceSquared = minimumDistanceFromOtherPlayers * minimumDistanceFromOtherPlayers;
        for (Player player : otherPlayers) {
            Location other = player.getLocation();
            double dx = location.getX() - other.getX();
            double dz = location.getZ() - other.getZ();
            if ((dx * dx) + (dz * dz) < minimumDistanceSquared) return false;
        }
        return true;
    }

    /**
     * A stand needs two passable, non-liquid blocks for feet and head over a solid, non-liquid
     * floor.
     */
    private boolean isSafeStand(World world, GridPosition position) {
        Block feet = world.getBlockAt(position.x(), position.y(), position.z());
        Block head = world.getBlockAt(position.x(), position.y() + 1, position.z());
        Block floor = world.getBlockAt(position.x(), position.y() - 1, position.z());
        return feet.isPassable() && head.isPassable()
                && !feet.isLiquid() && !head.isLiquid()
                && floor.getType().isSolid() && !floor.isLiquid();
    }

    private boolean isDarkCaveSpot(World world, GridPosition position) {
        if (!isSafeStand(world, position)) return false;
        Block feet = world.getBlockAt(position.x(), position.y(), position.z());
        // Needs zero sky light and zero block light, and a total light at or below
        // maximumCaveLight (default 0); spots open to the sky never pass.
        return feet.getLightLevel() <= maximumCaveLight
                && feet.getLightFromSky() == 0
                && feet.getLightFromBlocks() == 0;
    }

    private void spawnDarkBurst(Location location) {
        World world = location.getWorld();
        if (world == null) return;
        world.spawnParticle(Particle.SMOKE, location.clone().add(0.0D, 0.8D, 0.0D), 70, 0.8D, 0.7D, 0.8D, 0.025D);
        world.spawnParticle(Particle.SQUID_INK, location.clone().add(0.0D, 0.7D, 0.0D), 30, 0.7D, 0.6D, 0.7D, 0.0D);
    }

    /**
     * Tries points 4, 3, 5, 6, 2, 1 and 0 blocks ahead along the player's horizontal facing, and
     * at each tries heights 0, -1, +1, -2, +2, -3, +3 from the player's block; the first safe
     * stand wins, facing as the player does, else null.
     */
    private Location spawnLocationNear(Player player) {
        Location base = player.getLocation().clone();
        Vector direction = base.getDirection().setY(0.0D);
        if (direction.lengthSquared() < 0.00000001D) direction = new Vector(0.0D, 0.0D, 1.0D);
        else direction.normalize();
        int baseY = player.getLocation().getBlockY();
        int[] distances = {4, 3, 5, 6, 2, 1, 0};
        int[] verticalOffsets = {0, -1, 1, -2, 2, -3, 3};
        for (int distance : distances) {
            Location candidate = base.clone().add(direction.clone().multiply(distance));
            int x = candidate.getBlockX();
            int z = candidate.getBlockZ();
            for (int verticalOffset : verticalOffsets) {
                GridPosition position = new GridPosition(x, baseY + verticalOffset, z);
                if (isSafeStand(candidate.getWorld(), position)) {
                    return new Location(candidate.getWorld(), x + 0.5D, position.y(), z + 0.5D,
                            base.getYaw(), base.getPitch());
                }
            }
        }
        return null;
    }

    /**
     * Tags the mob, stores the impersonated name, strips raid role and gear, gives the tool, hides
     * the mob's own name and sets its attributes, then starts a new state that replaces any older
     * one.
     */
    private void configureMimicBase(Mob mob, String mimicName) {
        PersistentDataContainer data = mob.getPersistentDataContainer();
        data.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        data.set(mimickedPlayerKey, PersistentDataType.STRING, mimicName);
        sanitizeCarrier(mob);
        ensureHeldTool(mob);
        // The visible name comes from the disguise, so the mob's own name tag stays hidden.
        mob.customName(null);
        mob.setCustomNameVisible(false);
        mob.setSilent(true);
        setAttribute(mob, Attribute.MOVEMENT_SPEED, movementSpeed);
        setAttribute(mob, Attribute.FOLLOW_RANGE, followRange);
        // Zero attack damage; onMimicAttack also cancels any hit.
        setAttribute(mob, Attribute.ATTACK_DAMAGE, 0.0D);
        mimics.put(mob.getUniqueId(), new MimicState(mimicName));
    }

    private void sanitizeCarrier(Mob mob) {
        // Strip any raid role and equipment from the carrier.
        if (mob instanceof Raider raider) {
            raider.setPatrolLeader(false);
            raider.setCanJoinRaid(false);
            raider.setCelebrating(false);
            raider.setRaid(null);
            raider.setPatrolTarget(null);
        }
        // Clearing equipment first means the only item left is the held tool set by
        // ensureHeldTool.
        if (mob.getEquipment() != null) mob.getEquipment().clear();
    }

    private void setAttribute(Mob mob, Attribute attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // Some mob types lack an attribute; a null instance is skipped.
        if (instance != null) instance.setBaseValue(value);
    }

    private void applyPlayerDisguise(Mob mob, Player mimic) {
        if (mimic == null) return;
        applyPlayerDisguise(mob, mimic.getName(), createPlayerDisguise(mimic.getName(), mimic));
    }

    private void applyPlayerDisguise(Mob mob, String mimicName, PlayerDisguise disguise) {
        // Without the LibsDisguises plugin the mob keeps its own look and only a warning is
        // logged.
        if (!Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")) {
            getLogger().warning("LibsDisguises is not enabled; Mimic cannot use player disguises.");
            return;
        }
        configurePlayerDisguise(disguise, mimicName);
        DisguiseAPI.disguiseEntity(mob, disguise);
    }

    private PlayerDisguise createPlayerDisguise(String mimicName, Player mimic) {
        // Building from the online player copies that player's profile; a name alone is used when
        // no player is given.
        PlayerDisguise disguise = mimic == null ? new PlayerDisguise(mimicName) : new PlayerDisguise(mimic);
        configurePlayerDisguise(disguise, mimicName);
        if (mimic != null) copyVisualArmor(disguise, mimic);
        return disguise;
    }

    private void configurePlayerDisguise(PlayerDisguise disguise, String mimicName) {
        disguise.setName(mimicName);
        disguise.setNameVisible(true);
        disguise.setReplaceSounds(false);
        disguise.setModifyBoundingBox(true);
    }

    private void copyVisualArmor(PlayerDisguise disguise, Player mimic) {
        if (mimic.getEquipment() == null) return;
        // Each armor item is cloned so the disguise never shares ItemStack objects with the
        // player's inventory.
        ItemStack[] source = mimic.getEquipment().getArmorContents();
        ItemStack[] copy = new ItemStack[source.length];
        for (int index = 0; index < source.length; index++) {
            copy[index] = source[index] == null ? null : source[index].clone();
        }
        // Only visual armor is copied to the disguise.
        disguise.getWatcher().setArmor(copy);
    }

    /**
     * Rolls the held tool once per mob and stores the result and a roll flag, so later calls reuse
     * it. Stored names are namespaced keys, which Material.matchMaterial accepts.
     */
    private ItemStack ensureHeldTool(Mob mob) {
        PersistentDataContainer data = mob.getPersistentDataContainer();
        String savedName = data.get(heldToolKey, PersistentDataType.STRING);
        if (!data.has(heldToolRollKey, PersistentDataType.BYTE)) {
            savedName = random.nextDouble() < heldToolChance
                    ? HELD_TOOLS.get(random.nextInt(HELD_TOOLS.size())).getKey().toString()
                    : NO_HELD_TOOL;
            data.set(heldToolKey, PersistentDataType.STRING, savedName);
            data.set(heldToolRollKey, PersistentDataType.BYTE, (byte) 1);
        }
        Material material = NO_HELD_TOOL.equals(savedName)
                ? Material.AIR
                : Material.matchMaterial(savedName == null ? "" : savedName);
        // An unknown stored name, or a material outside HELD_TOOLS, is replaced by the empty hand
        // and saved as none.
        if (material == null || (material != Material.AIR && !HELD_TOOLS.contains(material))) {
            material = Material.AIR;
            data.set(heldToolKey, PersistentDataType.STRING, NO_HELD_TOOL);
        }
        ItemStack tool = material == Material.AIR ? ItemStack.empty() : new ItemStack(material);
        if (mob.getEquipment() != null) {
            mob.getEquipment().setItemInMainHand(tool);
            // Drop chance 0 keeps the tool from dropping when the mob dies.
            mob.getEquipment().setItemInMainHandDropChance(0.0F);
        }
        return tool;
    }

    /**
     * Keeps the disguise on the stored player, or on a random eligible player when the stored one
     * is not eligible; with nobody eligible the disguise and stored name are removed.
     */
    private void syncAppearance(Mob mob, MimicState state) {
        List<Player> players = eligiblePlayers();
        Player mimic = state.mimicName == null ? null : Bukkit.getPlayerExact(state.mimicName);
        if (!isEligibleTarget(mimic)) {
            mimic = players.isEmpty() ? null : players.get(random.nextInt(players.size()));
        }

        if (mimic == null) {
            if (state.showingPlayerAppearance) removeDisguise(mob);
            state.mimicName = null;
            state.showingPlayerAppearance = false;
            mob.getPersistentDataContainer().remove(mimickedPlayerKey);
            mob.customName(null);
            mob.setCustomNameVisible(false);
            return;
        }

        // A missing disguise counts as a change only while LibsDisguises is enabled, so the
        // disguise is rebuilt if something else removed it.
        boolean disguiseMissing = Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")
                && !(DisguiseAPI.getDisguise(mob) instanceof PlayerDisguise);
        // The disguise is rebuilt only when the impersonated player changes or it is missing;
        // armor and tool are refreshed on each sync.
        boolean changed = !state.showingPlayerAppearance || state.mimicName == null || !state.mimicName.equals(mimic.getName()) || disguiseMissing;
        state.mimicName = mimic.getName();
        state.showingPlayerAppearance = true;
        mob.getPersistentDataContainer().set(mimickedPlayerKey, PersistentDataType.STRING, mimic.getName());
        // These real-entity labels must never become visible alongside the LibsDisguises profile label.
        mob.customName(null);
        mob.setCustomNameVisible(false);
        if (changed) {
            removeDisguise(mob);
            applyPlayerDisguise(mob, mimic);
        }
        syncVisualEquipment(mob, mimic);
    }

    private void syncVisualEquipment(Mob mob, Player mimic) {
        if (mimic == null || !Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")) return;
        if (DisguiseAPI.getDisguise(mob) instanceof PlayerDisguise disguise) {
            copyVisualArmor(disguise, mimic);
            // The disguise shows the mob's stored held tool, not what the impersonated player
            // holds.
            disguise.getWatcher().setItemInMainHand(ensureHeldTool(mob));
        }
    }

    /**
     * Runs on enable and on reload; registering again keeps any existing state because
     * registerLoadedMimic uses computeIfAbsent.
     */
    private void scanLoadedEntities() {
        for (World world : Bukkit.getWorlds()) {
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                if (!hasMarker(mob)) continue;
                registerLoadedMimic(mob);
            }
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Mob mob && hasMarker(mob)) {
                registerLoadedMimic(mob);
            }
        }
    }

    /**
     * Brings a tagged mob back under control: takes its stored name, or when blank the plain text
     * of its custom name, saving that. Then it resets name, gear and attributes, keeps any
     * existing state, and syncs the disguise.
     */
    private void registerLoadedMimic(Mob mob) {
        PersistentDataContainer data = mob.getPersistentDataContainer();
        String mimicName = data.get(mimickedPlayerKey, PersistentDataType.STRING);
        if (mimicName == null || mimicName.isBlank()) {
            Component legacyName = mob.customName();
            String serializedName = legacyName == null ? null : PlainTextComponentSerializer.plainText().serialize(legacyName);
            mimicName = serializedName == null || serializedName.isBlank() ? null : serializedName;
            if (mimicName != null) {
                data.set(mimickedPlayerKey, PersistentDataType.STRING, mimicName);
            }
        }
        mob.customName(null);
        mob.setCustomNameVisible(false);
        sanitizeCarrier(mob);
        ensureHeldTool(mob);
        setAttribute(mob, Attribute.MOVEMENT_SPEED, movementSpeed);
        setAttribute(mob, Attribute.FOLLOW_RANGE, followRange);
        setAttribute(mob, Attribute.ATTACK_DAMAGE, 0.0D);
        String resolvedMimicName = mimicName;
        MimicState state = mimics.computeIfAbsent(mob.getUniqueId(), ignored -> new MimicState(resolvedMimicName));
        if (state.mimicName == null) state.mimicName = resolvedMimicName;
        syncAppearance(mob, state);
    }

    private boolean hasMarker(Mob mob) {
        // Only a byte value under the marker key counts as a tag.
        return markerKey != null && mob.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    private Player chooseConnectedPlayer() {
        List<Player> players = eligiblePlayers();
        return players.isEmpty() ? null : players.get(random.nextInt(players.size()));
    }

    private List<Player> eligiblePlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isEligibleTarget(player)) players.add(player);
        }
        return players;
    }

    /**
     * Invulnerable players stay eligible; only offline, dead and spectator players are excluded.
     */
    private boolean isEligibleTarget(Player player) {
        // Ordinary players remain valid targets while invulnerable.
        return player != null && player.isOnline() && !player.isDead()
                && player.getGameMode() != GameMode.SPECTATOR;
    }

    /**
     * Scans each state, so the cost grows with the number of mimics.
     */
    private boolean isCarriedPlayer(Player player) {
        UUID playerId = player.getUniqueId();
        for (MimicState state : mimics.values()) {
            if (state.phase == Phase.TRANSPORTING && playerId.equals(state.victim)) return true;
        }
        return false;
    }

    /**
     * Leaves victim fields alone; callers that hold a victim call releaseVictim first.
     */
    private void returnToWandering(Mob mob, MimicState state) {
        state.phase = Phase.WANDERING;
        state.chaseTarget = null;
        state.chaseStartedAt = 0L;
        state.darkCaveWarningLogged = false;
        mob.setTarget(null);
    }

    /**
     * Restores the carrier only while TRANSPORTING, and restores the victim only if they are
     * online; victim and destination are cleared in each case.
     */
    private void releaseVictim(Mob mob, MimicState state) {
        if (state == null || state.victim == null) return;
        if (mob != null && state.phase == Phase.TRANSPORTING) restoreCarrierAfterTransport(mob);
        Player victim = Bukkit.getPlayer(state.victim);
        if (mob != null && victim != null && victim.getVehicle() == mob) victim.leaveVehicle();
        if (victim != null) restoreVictimAfterTransport(victim, state);
        state.victim = null;
        state.caveDestination = null;
    }

    private void restoreVictimAfterTransport(Player victim, MimicState state) {
        victim.setInvulnerable(state.victimWasInvulnerable);
        victim.setGravity(state.victimWasGravity);
        victim.setSneaking(state.victimWasSneaking);
        victim.removePotionEffect(PotionEffectType.BLINDNESS);
        if (state.victimWasBlindness != null) victim.addPotionEffect(state.victimWasBlindness);
        state.victimWasBlindness = null;
        // Passing false lets the saved pose change freely again, undoing the fixed swimming pose
        // set during transport.
        if (state.victimWasPose != null) victim.setPose(state.victimWasPose, false);
        victim.setRotation(state.victimWasYaw, state.victimWasPitch);
        state.victimWasPose = null;
    }

    private void restoreCarrierAfterTransport(Mob mob) {
        setAttribute(mob, Attribute.MOVEMENT_SPEED, movementSpeed);
        mob.setTarget(null);
        mob.setAI(true);
        mob.setGravity(true);
    }

    private boolean spawnAt(Location location) {
        // Picks a random eligible player to impersonate; returns false when none is online.
        Player mimic = chooseConnectedPlayer();
        if (mimic == null) return false;
        return spawnAt(location, mimic);
    }

    private boolean spawnAt(Location location, Player mimic) {
        // A null location, such as the result of a failed spawnLocationNear, counts as a failed
        // spawn.
        if (location == null || location.getWorld() == null) return false;
        if (Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")) {
            // Register the disguise before spawning so it applies to the new entity.
            DisguiseAPI.disguiseNextEntity(createPlayerDisguise(mimic.getName(), mimic));
        }
        // The vindicator is spawned and cast to Mob, then tagged and registered by
        // configureMimicBase.
        Mob mob = (Mob) location.getWorld().spawnEntity(location, EntityType.VINDICATOR);
        configureMimicBase(mob, mimic.getName());
        return true;
    }

    /**
     * With LibsDisguises enabled, removes a player disguise, or any other disguise from all
     * viewers.
     */
    private void removeDisguise(Mob mob) {
        if (!Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")) return;
        if (DisguiseAPI.getDisguise(mob) instanceof PlayerDisguise disguise) {
            // Hide the name tag before removing the disguise.
            disguise.setNameVisible(false);
            disguise.removeDisguise();
        } else if (DisguiseAPI.isDisguised(mob)) {
            DisguiseAPI.undisguiseToAll(mob);
        }
    }

    /**
     * Hides the mob right away and removes it 2 ticks later; the pending set lets onDisable remove
     * it if the task has not run.
     */
    private void despawnMimic(Mob mob) {
        UUID entityId = mob.getUniqueId();
        // Hide the carrier right away; it is removed a couple of ticks later.
        mob.setInvisible(true);
        mob.setAI(false);
        mob.setSilent(true);
        removeDisguise(mob);
        pendingDespawns.add(entityId);
        Bukkit.getScheduler().runTaskLater(this, () -> {
            pendingDespawns.remove(entityId);
            if (mob.isValid()) mob.remove();
        }, 2L);
    }

    /**
     * Requires mimic.admin. reload rereads settings and rescans; spawn takes an optional player
     * and amount, e.g. a player typing "spawn 3" gets three near themselves, and "spawn Alex 2"
     * places two near Alex.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("mimic.admin")) {
            sender.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            reloadSettings();
            scanLoadedEntities();
            sender.sendMessage(Component.text("Mimic configuration reloaded.", NamedTextColor.GREEN));
            return true;
        }
        if (args.length == 0 || !args[0].equalsIgnoreCase("spawn")) {
            sender.sendMessage(Component.text("Usage: /mimic spawn [player] [amount] | /mimic reload", NamedTextColor.YELLOW));
            return true;
        }

        Player near = sender instanceof Player player ? player : null;
        int amount = 1;
        if (args.length > 1) {
            // A second argument that is not an online player's exact name is read as the amount,
            // which needs a player sender.
            Player named = Bukkit.getPlayerExact(args[1]);
            if (named != null) {
                near = named;
            } else {
                if (near == null) {
                    sender.sendMessage(Component.text("From console use: /mimic spawn <player> [amount]", NamedTextColor.YELLOW));
                    return true;
                }
                amount = parseAmount(sender, args[1]);
                if (amount < 1) return true;
            }
        }
        if (args.length > 2) {
            amount = parseAmount(sender, args[2]);
            if (amount < 1) return true;
        }
        if (near == null) {
            sender.sendMessage(Component.text("From console use: /mimic spawn <player> [amount]", NamedTextColor.YELLOW));
            return true;
        }
        int spawned = 0;
        // Each attempt picks its own spot and player; only successes are counted in the reply.
        for (int index = 0; index < amount; index++) if (spawnAt(spawnLocationNear(near))) spawned++;
        sender.sendMessage(Component.text("Spawned " + spawned + " Mimic(s) near " + near.getName() + ".", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Returns a number from 1 to 5, or -1 after telling the sender why it was rejected.
     */
    private int parseAmount(CommandSender sender, String value) {
        try {
            int amount = Integer.parseInt(value);
            if (amount < 1 || amount > 5) {
                sender.sendMessage(Component.text("Amount must be between 1 and 5.", NamedTextColor.YELLOW));
                return -1;
            }
            return amount;
        } catch (NumberFormatException exception) {
            sender.sendMessage(Component.text("Amount must be a number.", NamedTextColor.YELLOW));
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, matched case-insensitively against the two
        // subcommands.
        if (args.length == 1) {
            return List.of("spawn", "reload").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
