/*
 * Keeps one PlayerData per online player in a static list, so other code can find a player's
 * current channel and mute state. The constructor registers the new entry itself and removeThis
 * unregisters it, so each creation must be paired with a removal; findPlayerData looks entries up
 * by name.
 */
package net.Meldaro.AdvancedChatChannels;

import java.util.ArrayList;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerData {

    private static ArrayList<PlayerData> playerDatas = new ArrayList<>();

    private ProxiedPlayer player;
    private Channel channel;
    private boolean muted;

    public PlayerData(ProxiedPlayer player) {

        this.player = player;

        playerDatas.add(this);

        channel = null;

        // Logs the display name of every registered entry, not just the new one.
        for (PlayerData pd : playerDatas) {
            Main.getPlugin().getLogger().info(pd.getPlayer().getDisplayName());
        }
    }

    public void removeThis() {
        playerDatas.remove(this);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    public boolean isMuted() {
        // Read from the players configuration on each call, overwriting the field.
        muted = SettingsManager.getPlayers().getBoolean("players." + player.getName() + ".muted");
        return muted;
    }

    /**
     * Changes only the in-memory field; nothing is written to players.yml here.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public static PlayerData findPlayerData(ProxiedPlayer player) {

        for (PlayerData pd : playerDatas) {
            // The lookup matches on name, case-sensitive, rather than on identity. It returns null
            // if no entry is found, or if the player is null (not online).
            if (player != null && pd.getPlayer().getName().equals(player.getName())) {
                return pd;
            }
        }

        return null;
    }
}
