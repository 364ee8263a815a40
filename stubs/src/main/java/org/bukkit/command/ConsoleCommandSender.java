// Stand-in for the server console: it has every permission and prints what it is sent as plain text.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;

public final class ConsoleCommandSender implements CommandSender {
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().log(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
