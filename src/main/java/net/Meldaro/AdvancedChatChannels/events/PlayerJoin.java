/*
 * On login, creates the player's PlayerData, registers never-seen names in the players file as
 * unmuted, and loads the stored muted flag into the PlayerData for chat checks. The players.<name>
 * key is shared with /acc mute, so a mute set while the player was offline takes effect here.
 */
package net.Meldaro.AdvancedChatChannels.events;

import net.Meldaro.AdvancedChatChannels.Main;
import net.Meldaro.AdvancedChatChannels.PlayerData;
import net.Meldaro.AdvancedChatChannels.SettingsManager;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerJoin implements Listener {

	@SuppressWarnings("deprecation")
	@EventHandler
	public void onJoin(PostLoginEvent e) {
		ProxiedPlayer player = e.getPlayer();
		PlayerData pa = new PlayerData(player);
	
		// Saving right after the first write creates the entry that /acc mute checks for before it
		// accepts a name.
		if (!SettingsManager.getPlayers().contains("players." + player.getName())) {
			Main.getPlugin().getLogger().info("AdvancedChatChannels > Registering on players.yml the player " + player.getName() + ".");
			SettingsManager.getPlayers().set("players." + player.getName() + ".muted", false);
			SettingsManager.save();
		}
		
		pa.setMuted(SettingsManager.getPlayers().getBoolean("players." + player.getName() + ".muted"));
		
		if (pa.isMuted())
			player.sendMessage(SettingsManager.getMessage("you-are-muted"));
		}

}
