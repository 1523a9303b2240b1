/*
 * Creates, loads, seeds with defaults and saves the plugin's four YAML files (channels, messages,
 * config and players), all held in static fields. setup must run first. It makes the data folder
 * and creates and loads every file. Then, for each area, it fills in missing defaults before
 * reading values out, builds the Channel list and finally sets the default channel to 'lobby'.
 * Other code reads settings through getConfig, getPlayers, getMessage and the public
 * tryToConnectToProperChannel flag, and save writes all four files no matter which one changed.
 */
package net.Meldaro.AdvancedChatChannels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class SettingsManager {

    /**
     * Filled by loadMessages with part of messages.yml; getMessage reads messagesConfiguration
     * directly rather than this map.
     */
    private static HashMap<String , String> messages = new HashMap<>();

    private static File channelsFile;
    private static Configuration channels;

    private static File messagesFile;
    private static Configuration messagesConfiguration;

    private static File configFile;
    private static Configuration config;

    private static File playersFile;
    private static Configuration players;

    /**
     * Set from config.yml's try-to-connect-to-proper-channel by loadConfig; false until then.
     */
    public static boolean tryToConnectToProperChannel;

    public static void setup() {

        // The folder must exist first, because createNewFile below does not create parent
        // directories.
        if (!Main.getPlugin().getDataFolder().exists()) {
            Main.getPlugin().getDataFolder().mkdir();
        }

        // Channels.yml

        channelsFile = new File(Main.getPlugin().getDataFolder(), "channels.yml");

        // Each file is created empty if absent and then loaded; a failure is logged and the rest
        // of setup carries on.
        try {

            if (!channelsFile.exists()) {
                channelsFile.createNewFile();
            }

            channels = ConfigurationProvider.getProvider(YamlConfiguration.class).load(channelsFile);

        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to load/create AdvancedChatChannels/channels.yml.");
            e.printStackTrace();
        }

        // Messages.yml

        messagesFile = new File(Main.getPlugin().getDataFolder(), "messages.yml");

        try {

            if (!messagesFile.exists()) {
                messagesFile.createNewFile();
            }

            messagesConfiguration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(messagesFile);

        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to load/create AdvancedChatChannels/messages.yml.");
            e.printStackTrace();
        }

        configFile = new File(Main.getPlugin().getDataFolder(), "config.yml");

        try {

            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);

        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to load/create AdvancedChatChannels/config.yml.");
            e.printStackTrace();
        }

        playersFile = new File(Main.getPlugin().getDataFolder(), "players.yml");

        try {

            if (!playersFile.exists()) {
                playersFile.createNewFile();
            }

            players = ConfigurationProvider.getProvider(YamlConfiguration.class).load(playersFile);

        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to load/create AdvancedChatChannels/players.yml.");
            e.printStackTrace();
        }

        // All four files are loaded before any tryToCreate call because each of those ends in
        // save(), which writes every configuration. Each create step runs before its load step so
        // the load sees the defaults.
        tryToCreateChannels();
        loadChannels();

        tryToCreateMessages();
        loadMessages();

        tryToCreateConfig();
        loadConfig();

        tryToCreatePlayers();

        // findChannelByName logs a warning and yields null when no channel is named lobby, so the
        // default channel may be null.
        Channel.setDefaultChannel(Channel.findChannelByName("lobby"));
    }

    /**
     * Seeds two channels only when the whole 'channels' section is missing; a file with any
     * channels is left untouched. 'global' lists the server name global and needs no permissions,
     * while 'lobby' needs one to send.
     */
    public static void tryToCreateChannels() {

        if (!channels.contains("channels")) {

            Main.getPlugin().getLogger().info("SETUP > channels.yml > Setting default file up...");

            ArrayList<String> serversList = new ArrayList<>();

            serversList.add("global");
            channels.set("channels.global.servers", serversList);

            channels.set("channels.global.display-name", "Global");
            channels.set("channels.global.message", "[Global] %prefix &e%player: &7%message");

            channels.set("channels.global.permission-to-send", false);
            channels.set("channels.global.permission-to-receive", false);

            ArrayList<String> lobbyServers = new ArrayList<>();

            lobbyServers.add("lobby");
            channels.set("channels.lobby.servers", lobbyServers);

            channels.set("channels.lobby.display-name", "&6Lobby");
            channels.set("channels.lobby.message", "[&cLobby&f] %prefix &e%player: &f%message");

            channels.set("channels.lobby.permission-to-send", true);
            channels.set("channels.lobby.permission-to-receive", false);

            SettingsManager.save();

            Main.getPlugin().getLogger().info("SETUP > channels.yml > Successfully created.");
        }
    }

    public static void loadChannels() {

        try {
            // Re-reads the file, so the values that save() wrote come back as stored.
            channels = ConfigurationProvider.getProvider(YamlConfiguration.class).load(channelsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each key under 'channels' becomes one Channel appended to the shared list, which is not
        // cleared first, so a second call adds every channel again. Example: the seeded key lobby
        // yields servers [lobby], display name '&6Lobby', a required send permission and open
        // receiving.
        for (String channelName : channels.getSection("channels").getKeys()) {

            Main.getPlugin().getLogger().info("AdvancedChatChannels > Channels > Loading channel '" + channelName + "'...");

            Channel.getChannels().add(new Channel(channelName,
                    channels.getList("channels." + channelName + ".servers"),
                    channels.getString("channels." + channelName + ".display-name"),
                    channels.getString("channels." + channelName + ".message"),
                    channels.getBoolean("channels." + channelName + ".permission-to-send"),
                    channels.getBoolean("channels." + channelName + ".permission-to-receive")));
        }
    }

    /**
     * A key that reads back as an empty string gets its default text, and keys that already have
     * text are kept. The file is saved once at the end.
     */
    public static void tryToCreateMessages() {

        if (messagesConfiguration.getString("default-message").isEmpty()) {
            messagesConfiguration.set("default-message", "[%channel&g] %prefix &6%player: &7%message.");
        }

        if (messagesConfiguration.getString("your-channel").isEmpty()) {
            messagesConfiguration.set("your-channel", "&eCurrent channel: %channel.");
        }

        if (messagesConfiguration.getString("no-permissions").isEmpty()) {
            messagesConfiguration.set("no-permissions", "&cNo permissions.");
        }

        if (messagesConfiguration.getString("wrong-server").isEmpty()) {
            messagesConfiguration.set("wrong-server", "&cWrong server.");
        }

        if (messagesConfiguration.getString("trying-connection").isEmpty()) {
            messagesConfiguration.set("trying-connection", "&eTrying to connect you to channel: %channel.");
        }

        if (messagesConfiguration.getString("successfully-connected").isEmpty()) {
            messagesConfiguration.set("successfully-connected", "&eSuccessfully connected to channel: %channel.");
        }

        if (messagesConfiguration.getString("usage").isEmpty()) {
            messagesConfiguration.set("usage", "&cUsage: %usage.");
        }

        if (messagesConfiguration.getString("unknown-channel").isEmpty()) {
            messagesConfiguration.set("unknown-channel", "&cUnknown channel.");
        }

        if (messagesConfiguration.getString("wrong-server").isEmpty()) {
            messagesConfiguration.set("wrong-server", "&cWrong server.");
        }

        if (messagesConfiguration.getString("channels-list").isEmpty()) {
            messagesConfiguration.set("channels-list", "&eChannels list:");
        }

        if (messagesConfiguration.getString("you-are-muted").isEmpty()) {
            messagesConfiguration.set("you-are-muted", "&c&lYou are muted.");
        }

        if (messagesConfiguration.getString("you-are-muted").isEmpty()) {
            messagesConfiguration.set("you-are-muted", "&cYou are muted, so you can't send messages.");
        }

        if (messagesConfiguration.getString("player-never-logged").isEmpty()) {
            messagesConfiguration.set("player-never-logged", "&cThis player never logged in the server.");
        }

        if (messagesConfiguration.getString("you-have-been-muted").isEmpty()) {
            messagesConfiguration.set("you-have-been-muted", "&c&lYou have been muted.");
        }

        if (messagesConfiguration.getString("you-have-been-unmuted").isEmpty()) {
            messagesConfiguration.set("you-have-been-unmuted", "&aYou have been unmuted.");
        }

        if (messagesConfiguration.getString("player-has-been-muted").isEmpty()) {
            messagesConfiguration.set("player-has-been-muted", "&aThe player has been muted.");
        }

        if (messagesConfiguration.getString("player-has-been-unmuted").isEmpty()) {
            messagesConfiguration.set("player-has-been-unmuted", "&aThe player has been unmuted.");
        }

        save();
    }

    /**
     * Copies only the listed keys into the map; keys such as channels-list and the mute texts are
     * not copied.
     */
    public static void loadMessages() {

        messages.put("default-message", messagesConfiguration.getString("default-message"));
        messages.put("your-channel", messagesConfiguration.getString("your-channel"));
        messages.put("no-permissions", messagesConfiguration.getString("no-permissions"));
        messages.put("wrong-server", messagesConfiguration.getString("wrong-server"));
        messages.put("trying-connection", messagesConfiguration.getString("trying-connection"));
        messages.put("successfully-connected", messagesConfiguration.getString("successfully-connected"));
        messages.put("usage", messagesConfiguration.getString("usage"));
        messages.put("unknown-channel", messagesConfiguration.getString("unknown-channel"));
        messages.put("wrong-server", messagesConfiguration.getString("wrong-server"));

    }

    public static void tryToCreateConfig() {

        // Adds each missing top-level setting; present values, including a false here, are kept.
        if (!config.contains("try-to-connect-to-proper-channel")) {
            config.set("try-to-connect-to-proper-channel", true);
        }

        if (!config.contains("groups")) {
            config.set("groups.admin.prefix", "&cAdmin");

            // This local list shadows the static players configuration inside this block only.
            ArrayList<String> players = new ArrayList<>();
            players.add("ExampleAdmin");
            players.add("Notch");

            config.set("groups.admin.users", players);
        }

        save();
    }

    /**
     * Must run after tryToCreateConfig so the key exists; on first start it reads the default
     * true.
     */
    public static void loadConfig() {

        tryToConnectToProperChannel = config.getBoolean("try-to-connect-to-proper-channel");
    }

    public static void tryToCreatePlayers() {

        // Seeds one sample entry only when the players section is absent; PlayerData.isMuted reads
        // players.NAME.muted from this file.
        if (!players.contains("players")) {

            Main.getPlugin().getLogger().info("SETUP > players.yml > Setting default file up...");

            players.set("players.Notch.muted", false);

            save();
        }
    }

    /**
     * Each file is saved in its own try, so one failed write is logged and the others still go
     * ahead.
     */
    public static void save() {

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(channels, channelsFile);
        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to save AdvancedChatChannels/channels.yml.");
            e.printStackTrace();
        }

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(messagesConfiguration, messagesFile);
        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to save AdvancedChatChannels/messages.yml");
            e.printStackTrace();
        }

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to save AdvancedChatChannels/config.yml");
            e.printStackTrace();
        }

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(players, playersFile);
        } catch (IOException e) {
            Main.getPlugin().getLogger().warning("ERROR > Failed to save AdvancedChatChannels/players.yml");
            e.printStackTrace();
        }
    }

    public static Configuration getConfig() {
        return config;
    }

    public static Configuration getPlayers() {
        return players;
    }

    /**
     * Every name except default-message, compared ignoring case, gets the plugin prefix, and then
     * the '&' codes are translated. Example: 'no-permissions' with its default text becomes the
     * prefix followed by '&cNo permissions.', with all '&' codes turned into colour codes.
     */
    public static String getMessage(String name) {

        String prefix = "";

        if (!name.equalsIgnoreCase("default-message")) {
            prefix = "&eAdvancedChatChannels &1> &f";
        }

        return ChatColor.translateAlternateColorCodes('&', prefix + messagesConfiguration.getString(name));
    }
}
