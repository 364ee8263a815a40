// Stand-in for the LibsDisguises plug-in: while enabled, a disguise queued for the next entity goes onto the next one spawned.
package me.libraryaddict.disguise;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class LibsDisguises extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        DisguiseAPI.clear();
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        DisguiseAPI.disguiseSpawned(event.getEntity());
    }
}
