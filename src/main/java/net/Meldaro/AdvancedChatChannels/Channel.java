/*
 * Holds the chat channels read from configuration and decides whether a player may join one. Each
 * Channel keeps its server list, display name, message format and two flags that say whether
 * sending or receiving needs a permission node. A static list shared by every caller holds all
 * loaded channels, alongside a default channel. tryToConnect checks the player's server against
 * the channel's list, then the send permission, and on success stores the channel in that player's
 * PlayerData.
 */
package net.Meldaro.AdvancedChatChannels;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Channel {

    /**
     * Shared by every caller; getChannels returns this same list and loading code appends to it
     * directly.
     */
    private static ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Null until setDefaultChannel runs, and still null if it was handed a failed lookup.
     */
    private static Channel defaultChannel;

    private String name;
    private ArrayList<String> serverNames = new ArrayList<>();
    private String displayName;
    private String message;
    /**
     * When true, sending needs one of the nodes checked in hasPermission; when false, anyone may
     * send.
     */
    private boolean permToSend;
    private boolean permToReceive;

    public Channel(String name, List<?> serverNames, String displayName, String message, boolean permToSend, boolean permToReceive) {

        this.name = name;
        // The list is copied, so any list the config returns, an empty default included, is taken.
        this.serverNames = new ArrayList(serverNames);
        this.displayName = displayName;
        this.message = message;
        this.permToSend = permToSend;
        this.permToReceive = permToReceive;

    }

    public ArrayList<String> getServerNames() {
        return serverNames;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public static Channel getDefaultChannel() {
        return defaultChannel;
    }

    public static void setDefaultChannel(Channel channel) {
        defaultChannel = channel;
    }

    public static ArrayList<Channel> getChannels() {
        return channels;
    }

    /**
     * Translated on each call, so the stored format keeps its raw '&' codes.
     */
    public String getMessage() {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public boolean getPermToSend() {
        return permToSend;
    }

    public boolean getPermToReceive() {
        return permToReceive;
    }

    /**
     * For 'send' or 'receive' in any case, a channel whose matching flag is off answers true. With
     * the flag on, the player needs channels.NAME.send or .receive, channels.NAME.* or channels.*.
     * Any other type is treated as a bypass check. Example: lobby requires a send permission, so a
     * player holding only channels.lobby.* gets true for 'send'.
     */
    public boolean hasPermission(ProxiedPlayer player, String type) {

        if (type.equalsIgnoreCase("receive")) {

            if (getPermToReceive()) {

                if (player.hasPermission("channels." + getName() + ".receive") ||
                        player.hasPermission("channels." + getName() + ".*") ||
                        player.hasPermission("channels.*")) {

                    return true;
                }

                return false;
            }

            return true;
        }
        else if (type.equalsIgnoreCase("send")){

            if (getPermToSend()) {

                if (player.hasPermission("channels." + getName() + ".send") ||
                        player.hasPermission("channels." + getName() + ".*") ||
                        player.hasPermission("channels.*")) {

                    return true;
                }

                return false;
            }

            return true;
        }
        else {

            if (player.hasPermission("channels.bypass." + name) || player.hasPermission("channels.bypass.*")) {
                return true;
            }

            return false;
        }
    }

    public boolean hasPermissionToBypass(ProxiedPlayer player) {
        if (player.hasPermission("channels.bypass." + name) || player.hasPermission("channels.bypass.*")) {
            return true;
        }

        return false;
    }

    /**
     * Scans all channels without stopping, so among names that differ only in case the last one
     * wins; a miss logs a warning and returns null.
     */
    public static Channel findChannelByName(String name) {

        Channel channel = null;

        for (Channel ch : channels) {
            if (ch.getName().equalsIgnoreCase(name)) {
                channel = ch;
            }
        }

        if (channel == null) {
            Main.getPlugin().getLogger().warning("AdvancedChatChannels > ERROR > Unknown channel > '" + name + "'.");
        }

        return channel;
    }

    /**
     * Returns the first channel in list order whose server list holds the name, ignoring case,
     * else null; 'global' gets no special meaning here.
     */
    public static Channel findChannelByServer(String serverName) {

        Channel channel = null;

        for (Channel ch : channels) {
            for (String sn : ch.getServerNames()) {

                if (serverName.equalsIgnoreCase(sn)) {

                    channel = ch;
                    break;
                }
            }

            if (channel != null) {
                break;
            }
        }

        return channel;
    }

    /**
     * The bypass argument or a bypass permission sets the channel with no checks. Otherwise the
     * player's current server, or 'global', must be in the list, and the send check must pass.
     */
    public void tryToConnect(boolean bypass, ProxiedPlayer player, boolean silent) {

        if (!silent) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', SettingsManager.getMessage("trying-connection").replace("%channel", getDisplayName())));
        }

        PlayerData playerData = PlayerData.findPlayerData(player);

        if (!bypass && !hasPermissionToBypass(player)) {

            // Servers check

            String playerServerName = player.getServer().getInfo().getName();
            boolean rightServer = false;

            for (String serverName : getServerNames()) {

                if (serverName.equalsIgnoreCase(playerServerName) || serverName.equalsIgnoreCase("global")) {
                    rightServer = true;
                }
            }

            // This notice is sent even when silent is true.
            if (!rightServer) {
                player.sendMessage(SettingsManager.getMessage("wrong-server"));
                return;
            }

            if (hasPermission(player, "send")) {

                playerData.setChannel(this);
                return;
            }

            if (!silent) {
                player.sendMessage(SettingsManager.getMessage("no-permissions"));
            }

            return;
        }

        playerData.setChannel(this);
    }
}
