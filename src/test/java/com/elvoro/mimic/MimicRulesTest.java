/*
 * Checks the rules behind each job in smaller steps. These cover the spawn command's arguments and
 * error messages, the two-way look that eye contact needs and its choice of the nearest player,
 * the chase timeout, and who may be grabbed. Further tests cover how the dark-destination search
 * ranks or rejects spots within its chunk-load budget, and how a hold ends on a brightened spot, a
 * refused teleport, a quit or plug-in disable. Player messages and counted log lines show which
 * branch ran.
 */
package com.elvoro.mimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, grouped by job. */
class MimicRulesTest extends ServerTestBase {
    @Test
    void spawnCommandRefusesMistakesAndReadsANameOrAnAmount() throws Exception {
        start(false);
        // Guest is not an operator, so the permission message is the only message he gets.
        Player guest = server.join("Guest", new Location(world, 0.5D, 64.0D, -5.5D));
        // Alex is made operator so his commands pass the permission check.
        alex.setOp(true);
        server.dispatchCommand(guest, "mimic spawn");
        assertEquals(List.of("You do not have permission to use this command."), guest.messages);
        // Both a bare "mimic" and an unknown subcommand print the usage line.
        command("mimic");
        command("mimic dance");
        assertEquals(2, count("Usage: /mimic spawn [player] [amount] | /mimic reload"));
        // From the console spawn needs a player; "spawn 2" gives the same message because 2 names
        // nobody and the console has no place to spawn near.
        command("mimic spawn");
        command("mimic spawn 2");
        assertEquals(2, count("From console use: /mimic spawn <player> [amount]"));
        // "x" is not a number, while 0 and 6 fall outside 1 to 5; none of the three spawns a
        // mimic.
        server.dispatchCommand(alex, "mimic spawn Guest x");
        server.dispatchCommand(alex, "mimic spawn Guest 0");
        server.dispatchCommand(alex, "mimic spawn Guest 6");
        assertEquals(List.of("Amount must be a number.", "Amount must be between 1 and 5.", "Amount must be between 1 and 5."),
                alex.messages);
        assertTrue(mimics().isEmpty());
        // A second argument that names nobody online is the amount near the sender.
        server.dispatchCommand(alex, "mimic spawn 2");
        // Index 3 because the three error messages came first.
        assertEquals("Spawned 2 Mimic(s) near Alex.", alex.messages.get(3));
    }

    @Test
    void eyeContactNeedsBothLooksAndPicksTheNearestPlayer() throws Exception {
        start(false);
        // Bea, between Alex and Cy in the order they joined, stands nearest.
        Player bea = server.join("Bea", new Location(world, 0.5D, 64.0D, 3.5D, 0.0F, 0.0F));
        // Cy stands behind Alex at z -2.5, the farthest of the three from the mimic.
        server.join("Cy", new Location(world, 0.5D, 64.0D, -2.5D, 0.0F, 0.0F));
        command("mimic spawn Alex");
        Mob mob = mimics().get(0);
        // Facing yaw 0 the mimic looks towards +z, away from all players, so no eye contact
        // happens in 24 ticks.
        mob.teleport(new Location(world, 0.5D, 64.0D, 6.5D, 0.0F, 0.0F));
        tick(24);
        assertNull(mob.getTarget(), "the mimic looks away");
        // Now the mimic faces the players but every player looks towards -z, away from it.
        mob.setRotation(180.0F, 0.0F);
        for (Player player : Bukkit.getOnlinePlayers()) player.setRotation(180.0F, 0.0F);
        tick(4);
        assertNull(mob.getTarget(), "the players look away");
        // Only when both sides face each other is a target picked: Bea at distance 3, not Alex at
        // 6 or Cy at 9.
        for (Player player : Bukkit.getOnlinePlayers()) player.setRotation(0.0F, 0.0F);
        assertTrue(tickUntil(() -> mob.getTarget() != null, 3));
        assertEquals(bea, mob.getTarget());
    }

    @Test
    void chaseTimesOutOnlyOutOfSightAndNotBeforeFiveSeconds() throws Exception {
        // The test name and timings show a timeout of 0 treated as no less than five seconds.
        start(false, "chase-timeout-seconds: 0");
        command("mimic spawn Alex");
        Mob mob = mimics().get(0);
        mob.teleport(new Location(world, 0.5D, 64.0D, 6.5D, 180.0F, 0.0F));
        assertTrue(tickUntil(() -> mob.getTarget() == alex, 24));
        // A stone block at 0,65,3 stands between the mimic's eyes and Alex, cutting sight.
        world.setType(0, 65, 3, Material.STONE);
        // 70 ticks at 20 per second is 3.5 s out of sight, under five, so the chase holds.
        tick(70);
        assertEquals(alex, mob.getTarget(), "out of sight for 3.5 s");
        // Sight is regained for 40 ticks, bringing the chase to 5.5 s; the target stays while
        // visible, then cutting sight again ends the chase within three ticks.
        world.setType(0, 65, 3, Material.AIR);
        tick(40);
        assertEquals(alex, mob.getTarget(), "in sight after 5.5 s");
        world.setType(0, 65, 3, Material.STONE);
        assertTrue(tickUntil(() -> mob.getTarget() == null, 3));
    }

    @Test
    void noGrabOfARiderOrOfSomeoneAlreadyHeld() throws Exception {
        start(false);
        // Two mimics; the second is moved 40 blocks off so at first only the first can act.
        command("mimic spawn Alex 2");
        Mob first = mimics().get(0);
        Mob second = mimics().get(1);
        second.teleport(new Location(world, 40.5D, 64.0D, 40.5D));
        // Alex rides a creeper, so the first mimic chases him but must not grab him.
        world.spawnEntity(alex.getLocation(), EntityType.CREEPER).addPassenger(alex);
        first.teleport(new Location(world, 0.5D, 64.0D, 1.5D, 180.0F, 0.0F));
        assertTrue(tickUntil(() -> first.getTarget() == alex, 24));
        // Six more ticks with no "Caught Alex" line show that a rider is not grabbed.
        tick(6);
        assertFalse(logged("Caught Alex"));
        // Once off the vehicle Alex is grabbed.
        alex.leaveVehicle();
        grab();
        // The held player, dragged behind the first mimic, looks straight at the second.
        second.teleport(new Location(world, 0.5D, 64.0D, 3.5D, 180.0F, 0.0F));
        // The second mimic gets no target and the catch is logged once, so a held player is
        // neither chased nor grabbed again.
        tick(6);
        assertNull(second.getTarget());
        assertEquals(1, count("Caught Alex"));
    }

    @Test
    void darkSpotRulesHoldTheVictimUntilTheChunkBudgetAllowsASpot() throws Exception {
        // Light level 15 is allowed, so that only the sky and block light rules turn the lit spots down.
        start(false, "transport-delay-seconds: 0", "cave-search: {radius: 8, maximum-light-level: 15, maximum-chunk-loads-per-search: 0}");
        // Below the victim: spots in water, on water, on air, and one lit by a torch.
        world.setType(0, 55, 2, Material.WATER);
        // Column 0,2 now holds water at y 55 with air from 56 to 58 above it.
        for (int y = 56; y <= 58; y++) world.setType(0, y, 2, Material.AIR);
        carve(0, 20, 2);
        // The torch beside the pocket at 0,20,2 gives it block light.
        world.setType(1, 20, 2, Material.TORCH);
        // A spot under open sky in another column.
        for (int y = 50; y < 64; y++) world.setType(3, y, 2, Material.AIR);
        // The only good spot lies in an unloaded chunk, out of the torch's reach.
        carve(-5, 40, 9);
        // Chunk -1,0 covers x -16 to -1, so the pocket at -5,40,9 now lies unloaded.
        world.unloadChunk(-1, 0);
        mimicFacingAlex();
        grab();
        // With a budget of zero chunk loads, after 70 ticks exactly one failed search is logged,
        // Alex is still held and the chunk stays unloaded.
        tick(70);
        assertEquals(1, count("No safe unlit destination found for Alex"));
        assertTrue(alex.isInvulnerable());
        assertFalse(world.isChunkLoaded(-1, 0));

        // Reloading without the zero budget lets a later search load the chunk and pick -5,40,9 by
        // the vertical-expanded selection.
        writeSettings("transport-delay-seconds: 0", "cave-search: {radius: 8}");
        command("mimic reload");
        assertTrue(tickUntil(() -> logged("Transporting Alex to unlit space at world -5,40,9 (direct teleport, selection=vertical-expanded"), 70));
    }

    @Test
    void searchPrefersLoadedChunksAndSpotsAwayFromOtherPlayers() throws Exception {
        // The search is told to keep at least 4 blocks from other players.
        start(false, "cave-search: {radius: 8, minimum-distance-from-other-players: 4}");
        // With Bea standing over column 0,2, the pick is 8,40,2 in a loaded chunk, not the pocket
        // under her or -5,40,2 in the unloaded chunk.
        server.join("Bea", new Location(world, 2.5D, 64.0D, 2.5D, -90.0F, 0.0F));
        carve(0, 40, 2);
        carve(8, 40, 2);
        carve(-5, 40, 2);
        world.unloadChunk(-1, 0);
        mimicFacingAlex();
        grab();
        assertTrue(tickUntil(() -> logged("Transporting Alex to unlit space at world 8,40,2 (direct teleport, selection=vertical-loaded"), 4));
        // The chunk stays unloaded, so no load was spent on -5,40,2.
        assertFalse(world.isChunkLoaded(-1, 0));
    }

    @Test
    void aBrightenedSpotOrARefusedTeleportReleasesTheVictimInPlace() throws Exception {
        start(false, "transport-delay-seconds: 0");
        carve(0, 40, 2);
        Mob mob = mimicFacingAlex();
        grab();
        assertTrue(tickUntil(() -> logged("Transporting Alex"), 4));
        // A torch placed beside the chosen pocket before the move invalidates it; Alex is released
        // on the surface and the mimic regains AI without a target.
        world.setType(1, 40, 2, Material.TORCH);
        assertTrue(tickUntil(() -> logged("The selected cave became invalid before transport completed for Alex"), 10));
        assertRestored(alex);
        assertTrue(alex.getLocation().getBlockY() > 60 && mob.hasAI() && mob.getTarget() == null);

        // Removing the torch and putting Alex back lets the same mimic catch him a second time.
        world.setType(1, 40, 2, Material.STONE);
        alex.teleport(new Location(world, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        assertTrue(tickUntil(() -> count("Caught Alex") == 2, 10));
        // A passenger on the victim makes the teleport fail.
        alex.addPassenger(world.spawnEntity(alex.getLocation(), EntityType.CREEPER));
        // After the refused teleport Alex is again released on the surface, and the mimic stays
        // alive with its AI.
        assertTrue(tickUntil(() -> logged("Teleport was rejected for Alex"), 14));
        assertRestored(alex);
        assertTrue(alex.getLocation().getBlockY() > 60 && mob.isValid() && mob.hasAI());
    }

    @Test
    void aHeldPlayerWhoQuitsIsRestoredAndTheMimicWanders() throws Exception {
        start(false);
        Mob mob = mimicFacingAlex();
        grab();
        // Quitting while held restores the player at once and gives the mimic back AI and gravity;
        // four ticks later it still exists.
        server.quit(alex);
        assertRestored(alex);
        assertTrue(mob.hasAI() && mob.hasGravity());
        tick(4);
        assertTrue(mob.isValid());
    }

    @Test
    void disableRestoresVictimsAndRemovesDisguisesAndWaitingCarriers() throws Exception {
        start(true, "transport-delay-seconds: 0", "cave-search: {radius: 8}");
        carve(0, 40, 2);
        // Bea stands 20 blocks east, where the second mimic is set to face her.
        Player bea = server.join("Bea", new Location(world, 20.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        command("mimic spawn Alex 2");
        Mob carrier = mimics().get(0);
        Mob holder = mimics().get(1);
        carrier.teleport(new Location(world, 0.5D, 64.0D, 1.5D, 180.0F, 0.0F));
        holder.teleport(new Location(world, 20.5D, 64.0D, 1.5D, 180.0F, 0.0F));
        // The first mimic finishes transporting Alex and is still present, while the second holds
        // Bea.
        assertTrue(tickUntil(() -> logged("Transport complete for Alex"), 60));
        assertTrue(logged("Caught Bea") && carrier.isValid() && bea.isInvulnerable());
        // Disabling the plug-in removes the carrier still left after its transport, releases Bea
        // and takes the disguise off the holder.
        server.getPluginManager().disablePlugin(mimic);
        assertFalse(carrier.isValid());
        assertRestored(bea);
        assertFalse(DisguiseAPI.isDisguised(holder));
    }
}
