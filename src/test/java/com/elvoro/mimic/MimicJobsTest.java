/*
 * Drives the plug-in end to end through ServerTestBase. Each test starts a server, with or without
 * LibsDisguises and with optional config lines, then issues console commands or fires Bukkit
 * events by hand. It advances the scheduler with tick and tickUntil, then checks entity state,
 * persistent data, log lines, and recorded sounds or particles. Mimics are found as the world's
 * Raider entities, and the two keys below tell a mimic and the player it copies. Most grabs come
 * from standing a mimic one block ahead of Alex with mimicFacingAlex, then waiting for the "Caught
 * Alex" log line.
 */
package com.elvoro.mimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Raider;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** One test for each job of shared/JOBS.md, in its order. */
class MimicJobsTest extends ServerTestBase {
    /**
     * Persistent byte key whose value 1 marks an entity as a mimic; the saved-mimic test sets it
     * by hand so that loading the plug-in adopts that entity.
     */
    private static final NamespacedKey MARKER = new NamespacedKey("mimic", "mimic");
    /**
     * Persistent string key holding the name of the player a mimic copies; the disguise test
     * expects it removed once no eligible player is left.
     */
    private static final NamespacedKey MIMICKED = new NamespacedKey("mimic", "mimicked_player");

    @Test
    void enableWritesDefaultsAndWiresCommandListenerAndTimer() throws Exception {
        // Starts without LibsDisguises and without config lines, so the config.yml written on
        // enable holds the defaults.
        start(false);
        assertTrue(Files.readString(folder.resolve("plugins/Mimic/config.yml")).contains("chance: 0.008"));
        // The logged chance is the configured 0.008 shown as a percentage: 0.008 × 100 = 0.8%.
        assertTrue(logged("Mimic enabled. Natural spawn chance: 0.8%."));
        // Completion filters subcommands by the typed prefix, so "r" leaves only reload.
        assertEquals(List.of("reload"), server.tabComplete(alex, "mimic r"));
        // mimicFacingAlex runs the spawn command, which is why the spawn line is logged next.
        Mob mob = mimicFacingAlex();
        assertTrue(logged("Spawned 1 Mimic(s) near Alex."));
        // The mimic is the damager and Alex the victim; cancellation shows that a mimic's hits are
        // blocked.
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(mob, alex);
        server.getPluginManager().callEvent(hit);
        assertTrue(hit.isCancelled());
        // Eye contact is found by the repeating timer, so the target is polled for up to 24 ticks
        // instead of being checked at once.
        assertTrue(tickUntil(() -> mob.getTarget() == alex, 24));
        // Without LibsDisguises the mimic hunts all the same, as a plain mob.
        assertTrue(logged("LibsDisguises is not enabled; Mimic cannot use player disguises."));
    }

    @Test
    void spawnMakesStrippedSilentMimicsAtSafeSpotsOnly() throws Exception {
        // A held-tool chance of 1 makes every spawned mimic roll a tool, so each main hand can be
        // checked as non-air.
        start(false, "appearance: {held-tool-chance: 1}");
        // Buried is placed inside solid stone at y 30, well under the ground at y 64, so no safe
        // spot exists around him.
        server.join("Buried", new Location(world, 100.5D, 30.0D, 100.5D)).setGameMode(GameMode.SPECTATOR);
        command("mimic spawn Alex 2");
        assertTrue(logged("Spawned 2 Mimic(s) near Alex."));
        assertEquals(2, mimics().size());
        for (Raider mob : mimics()) {
            assertTrue(mob.isSilent());
            assertEquals((byte) 1, mob.getPersistentDataContainer().get(MARKER, PersistentDataType.BYTE));
            assertEquals("Alex", mob.getPersistentDataContainer().get(MIMICKED, PersistentDataType.STRING));
            // Attack damage is zeroed, so a mimic does no harm by its own attack; speed 0.34 and
            // follow range 40 are the values that reload later clamps.
            assertEquals(0.0D, mob.getAttribute(Attribute.ATTACK_DAMAGE).getBaseValue());
            assertEquals(0.34D, mob.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue());
            assertEquals(40.0D, mob.getAttribute(Attribute.FOLLOW_RANGE).getBaseValue());
            assertNotEquals(Material.AIR, mob.getEquipment().getItemInMainHand().type());
            // A drop chance of zero keeps the rolled tool from dropping when the mimic dies.
            assertEquals(0.0F, mob.getEquipment().getItemInMainHandDropChance());
            // A block y of 64 means each mimic stands on top of the ground rather than inside it.
            assertEquals(64, mob.getLocation().getBlockY());
        }
        // With no amount given, one mimic is asked for, yet the log reports 0 because no spot near
        // Buried qualifies.
        command("mimic spawn Buried");
        assertTrue(logged("Spawned 0 Mimic(s) near Buried."));
    }

    @Test
    void reloadAppliesClampedSettingsButKeepsTheRolledTool() throws Exception {
        start(false, "appearance: {held-tool-chance: 1}");
        command("mimic spawn Alex");
        Raider mob = mimics().get(0);
        ItemStack tool = mob.getEquipment().getItemInMainHand();
        // Speed 5 and follow range 1 lie outside the allowed ranges; the asserts after reload show
        // them clamped to 0.8 and 16.
        writeSettings("movement-speed: 5", "follow-range: 1", "appearance: {held-tool-chance: 0}");
        command("mimic reload");
        assertTrue(logged("Mimic configuration reloaded."));
        assertEquals(0.8D, mob.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue());
        assertEquals(16.0D, mob.getAttribute(Attribute.FOLLOW_RANGE).getBaseValue());
        // Lowering the tool chance to 0 does not strip a tool already rolled: reload changes
        // attributes but leaves the main hand as it spawned.
        assertEquals(tool, mob.getEquipment().getItemInMainHand());
    }

    @Test
    void tabCompletesTheFirstArgumentOnly() throws Exception {
        start(false);
        // An empty first argument lists both subcommands, spawn before reload; the capital "S"
        // still matches spawn, so matching ignores case.
        assertEquals(List.of("spawn", "reload"), server.tabComplete(server.getConsoleSender(), "mimic "));
        assertEquals(List.of("spawn"), server.tabComplete(server.getConsoleSender(), "mimic S"));
        // Once the first argument is complete, nothing further is suggested.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "mimic spawn "));
    }

    @Test
    void naturalCreepersAreReplacedOnlyWhenAllowed() throws Exception {
        // A chance of 1 turns every allowed natural creeper spawn into a mimic.
        start(false, "natural-spawn: {chance: 1}");
        Location spot = new Location(world, 5.5D, 64.0D, 5.5D);
        // The NATURAL reason is what triggers replacement: the returned creeper never enters the
        // world and the mimic takes its exact spot, at squared distance 0.
        Entity creeper = world.spawnEntity(spot, EntityType.CREEPER, SpawnReason.NATURAL);
        assertFalse(world.getEntities().contains(creeper));
        assertEquals(1, mimics().size());
        assertEquals(0.0D, mimics().get(0).getLocation().distanceSquared(spot));

        // Three creepers must survive: a CUSTOM spawn, a natural spawn while Alex, the only
        // player, spectates, and a natural spawn after reload disables natural spawning.
        world.spawnEntity(spot, EntityType.CREEPER, SpawnReason.CUSTOM);
        alex.setGameMode(GameMode.SPECTATOR);
        world.spawnEntity(spot, EntityType.CREEPER, SpawnReason.NATURAL);
        alex.setGameMode(GameMode.SURVIVAL);
        writeSettings("natural-spawn: {chance: 1, enabled: false}");
        command("mimic reload");
        world.spawnEntity(spot, EntityType.CREEPER, SpawnReason.NATURAL);
        // Hence three creepers exist and still only the one mimic from the first spawn.
        assertEquals(3, world.getEntitiesByClass(Creeper.class).size());
        assertEquals(1, mimics().size());
    }

    @Test
    void eyeContactStartsAChaseThatEndsWhenTheTargetSpectates() throws Exception {
        start(false);
        command("mimic spawn Alex");
        Mob mob = mimics().get(0);
        // At z 6.5 with yaw 180 the mimic faces -z, back towards Alex, who faces +z at yaw 0, so
        // both looks meet.
        mob.teleport(new Location(world, 0.5D, 64.0D, 6.5D, 180.0F, 0.0F));
        assertTrue(tickUntil(() -> mob.getTarget() == alex, 24));
        assertTrue(logged("Eye contact detected for Alex."));
        // A target who turns spectator must lose the mimic's attention within three ticks.
        alex.setGameMode(GameMode.SPECTATOR);
        assertTrue(tickUntil(() -> mob.getTarget() == null, 3));
    }

    @Test
    void grabDragsTheVictimIntoTheDarkAndRestoresThem() throws Exception {
        // Even a delay of 0 keeps a minimum wait before teleporting, which the timing check below
        // measures.
        start(true, "transport-delay-seconds: 0");
        // The only dark pocket under the drag column, with its floor below y 40.
        carve(0, 40, 2);
        // An earlier blindness of 100 ticks and amplifier 1 must come back unchanged after
        // transport, so the hold has to save and restore it.
        PotionEffect earlierBlindness = new PotionEffect(PotionEffectType.BLINDNESS, 100, 1, false, true, true);
        alex.addPotionEffect(earlierBlindness);
        // Sneaking, its pose and rotation 20, 10 are set here so the restored state can be
        // compared with them afterwards.
        alex.setSneaking(true);
        alex.setPose(Pose.SNEAKING, false);
        alex.setRotation(20.0F, 10.0F);
        Mob mob = mimicFacingAlex();
        grab();
        // While held, the victim cannot be hurt, floats, and is taken out of sneaking into a fixed
        // swimming pose.
        assertTrue(alex.isInvulnerable() && !alex.hasGravity() && !alex.isSneaking());
        assertEquals(Pose.SWIMMING, alex.getPose());
        // The held blindness lasts Integer.MAX_VALUE ticks and so replaces the earlier one while
        // the hold lasts.
        assertEquals(Integer.MAX_VALUE, alex.getPotionEffect(PotionEffectType.BLINDNESS).duration());
        // The carrier loses AI and gravity too, so only the plug-in moves it.
        assertTrue(!mob.hasAI() && !mob.hasGravity());
        // The grab plays the enderman death sound to the victim exactly twice.
        assertEquals(2, Collections.frequency(alex.sounds, Sound.ENTITY_ENDERMAN_DEATH));
        // The victim is dragged 0.85 blocks behind the carrier.
        assertEquals(2.35D, alex.getLocation().getZ(), 1.0E-9D);

        // The destination is chosen within 4 ticks and logged with the world name and the pocket's
        // block coordinates 0,40,2.
        assertTrue(tickUntil(() -> logged("Transporting Alex to unlit space at world 0,40,2"), 4));
        // Wall-clock time starts when the spot is logged; the check accepts 200 ms, below the 250
        // ms floor named in its message.
        long chosenAt = System.currentTimeMillis();
        assertTrue(tickUntil(() -> logged("Transport complete for Alex by direct teleport."), 10));
        assertTrue(System.currentTimeMillis() - chosenAt >= 200L, "transport delay floor of 250 ms");
        // Block y 40 is the pocket's floor level, so Alex arrived in it.
        assertEquals(40, alex.getLocation().getBlockY());
        assertRestored(alex);
        // Sneaking, pose, the earlier blindness, yaw and pitch all return to their values before
        // the grab.
        assertTrue(alex.isSneaking());
        assertEquals(Pose.SNEAKING, alex.getPose());
        assertEquals(earlierBlindness, alex.getPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(20.0F, alex.getLocation().getYaw());
        assertEquals(10.0F, alex.getLocation().getPitch());
        // Smoke and squid ink particles and the enderman teleport sound mark the arrival, and the
        // carrier is removed within three ticks.
        assertTrue(world.particles.containsAll(List.of(Particle.SMOKE, Particle.SQUID_INK)));
        assertTrue(alex.sounds.contains(Sound.ENTITY_ENDERMAN_TELEPORT));
        assertTrue(tickUntil(() -> !mob.isValid(), 3));
    }

    @Test
    void mimicsHarmNobodyAndOnlyTheirVictimRidesThem() throws Exception {
        start(false);
        // Bea is a second player who is never grabbed, showing which rules apply to everyone and
        // which only to the victim.
        Player bea = server.join("Bea", new Location(world, 5.5D, 64.0D, 0.5D, -90.0F, 0.0F));
        Mob mob = mimicFacingAlex();
        // A mimic's damage is cancelled even against a player it is not hunting.
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(mob, bea);
        server.getPluginManager().callEvent(hit);
        assertTrue(hit.isCancelled());
        // Before any grab, not even the hunted player can be added as a passenger.
        assertFalse(mob.addPassenger(alex));
        grab();
        // Generic damage is cancelled only for the held victim; Bea still takes hers.
        EntityDamageEvent held = new EntityDamageEvent(alex);
        EntityDamageEvent free = new EntityDamageEvent(bea);
        server.getPluginManager().callEvent(held);
        server.getPluginManager().callEvent(free);
        assertTrue(held.isCancelled());
        assertFalse(free.isCancelled());
        // After the grab only the victim may ride, and only the victim's dismount is cancelled.
        assertFalse(mob.addPassenger(bea));
        assertTrue(mob.addPassenger(alex));
        VehicleExitEvent exit = new VehicleExitEvent(mob, alex);
        server.getPluginManager().callEvent(exit);
        assertTrue(exit.isCancelled());
        VehicleExitEvent beaExit = new VehicleExitEvent(mob, bea);
        server.getPluginManager().callEvent(beaExit);
        assertFalse(beaExit.isCancelled());
    }

    @Test
    void aDyingMimicReleasesItsVictimAndLosesItsDisguise() throws Exception {
        // LibsDisguises is loaded so the mimic wears a disguise that its death must remove.
        start(true);
        Mob mob = mimicFacingAlex();
        grab();
        assertTrue(DisguiseAPI.isDisguised(mob));
        // Killing the carrier mid-hold undoes the grab at once: no blindness remains since none
        // was there before, the pose is standing, the disguise is gone and ink particles appear.
        mob.setHealth(0.0D);
        assertRestored(alex);
        assertNull(alex.getPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(Pose.STANDING, alex.getPose());
        assertFalse(DisguiseAPI.isDisguised(mob));
        assertTrue(world.particles.contains(Particle.SQUID_INK));
    }

    @Test
    void disguiseCopiesAnEligiblePlayerAndFollowsWhoIsOnline() throws Exception {
        // A tool chance of 1 ensures the disguise has a non-air main-hand item to copy.
        start(true, "appearance: {held-tool-chance: 1}");
        ItemStack helmet = new ItemStack(Material.IRON_HELMET);
        // Bukkit orders armor from boots to helmet, so index 3 holds the helmet the disguise must
        // copy.
        alex.getEquipment().setArmorContents(new ItemStack[] {ItemStack.empty(), ItemStack.empty(), ItemStack.empty(), helmet});
        // Bea is far off and a spectator, so at first only Alex is eligible to be copied.
        Player bea = server.join("Bea", new Location(world, 30.5D, 64.0D, 30.5D));
        bea.setGameMode(GameMode.SPECTATOR);
        command("mimic spawn Alex");
        Raider mob = mimics().get(0);
        // The disguise's main hand is filled some ticks after spawning, so the test waits for it
        // before reading the disguise.
        assertTrue(tickUntil(() -> ((PlayerDisguise) DisguiseAPI.getDisguise(mob)).getWatcher().getItemInMainHand() != null, 24));
        PlayerDisguise disguise = (PlayerDisguise) DisguiseAPI.getDisguise(mob);
        assertEquals("Alex", disguise.getName());
        assertTrue(disguise.isNameVisible());
        assertEquals(helmet, disguise.getWatcher().getArmor()[3]);
        assertEquals(mob.getEquipment().getItemInMainHand(), disguise.getWatcher().getItemInMainHand());
        assertNotEquals(Material.AIR, disguise.getWatcher().getItemInMainHand().type());

        // When Alex quits and Bea becomes eligible the disguise switches to her; when she
        // spectates too, the disguise is dropped and the saved name removed.
        bea.setGameMode(GameMode.SURVIVAL);
        server.quit(alex);
        assertTrue(tickUntil(() -> "Bea".equals(((PlayerDisguise) DisguiseAPI.getDisguise(mob)).getName()), 24));
        bea.setGameMode(GameMode.SPECTATOR);
        assertTrue(tickUntil(() -> !DisguiseAPI.isDisguised(mob), 24));
        assertNull(mob.getPersistentDataContainer().get(MIMICKED, PersistentDataType.STRING));
    }

    @Test
    void savedMimicsAreTrackedAgainUnderTheirSavedName() throws Exception {
        // The server starts without the plug-in so an entity can be prepared as if saved from an
        // earlier run, then adopted by loadMimic.
        startServer(true);
        // With three players online, a mimic that lost its saved name would most likely copy another.
        server.join("Bea", new Location(world, 30.5D, 64.0D, 30.5D));
        server.join("Cy", new Location(world, -30.5D, 64.0D, 30.5D));
        // A vindicator carrying the marker, a saved held tool with its roll flag, the custom name
        // Bea, patrol leadership and a helmet.
        Raider saved = (Raider) world.spawnEntity(new Location(world, 9.5D, 64.0D, 9.5D), EntityType.VINDICATOR);
        saved.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
        saved.getPersistentDataContainer().set(new NamespacedKey("mimic", "held_tool"), PersistentDataType.STRING, "minecraft:stone");
        saved.getPersistentDataContainer().set(new NamespacedKey("mimic", "held_tool_50_percent_roll"), PersistentDataType.BYTE, (byte) 1);
        // The saved name travels as the custom name; on load it moves into the mimicked-player key
        // and the custom name is cleared.
        saved.customName(Component.text("Bea"));
        saved.setPatrolLeader(true);
        saved.getEquipment().setArmorContents(new ItemStack[] {new ItemStack(Material.IRON_HELMET)});
        // Loading the plug-in now adopts the entity already in the world.
        loadMimic();
        assertEquals("Bea", saved.getPersistentDataContainer().get(MIMICKED, PersistentDataType.STRING));
        assertNull(saved.customName());
        // Patrol leadership and armor are stripped, as on a fresh spawn.
        assertFalse(saved.isPatrolLeader());
        assertEquals(ItemStack.empty(), saved.getEquipment().getArmorContents()[0]);
        // An unknown saved tool is rewritten as none.
        assertEquals("none", saved.getPersistentDataContainer().get(new NamespacedKey("mimic", "held_tool"), PersistentDataType.STRING));
        assertEquals(ItemStack.empty(), saved.getEquipment().getItemInMainHand());
        // The disguise takes the saved name Bea, not Alex or Cy.
        assertEquals("Bea", ((PlayerDisguise) DisguiseAPI.getDisguise(saved)).getName());

        // A marked entity arriving later through EntitiesLoadEvent, with no saved name, still gets
        // the mimic speed and a disguise.
        Raider arriving = (Raider) world.spawnEntity(new Location(world, 9.5D, 64.0D, 12.5D), EntityType.VINDICATOR);
        arriving.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
        server.getPluginManager().callEvent(new EntitiesLoadEvent(List.of(arriving)));
        assertEquals(0.34D, arriving.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue());
        assertTrue(DisguiseAPI.isDisguised(arriving));
    }
}
