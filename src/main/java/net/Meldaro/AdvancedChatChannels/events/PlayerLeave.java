/*
 * On disconnect, looks up the leaving player's PlayerData and calls removeThis on it. The lookup
 * has no null check, so it depends on PlayerJoin having run for that player.
 */
package net.Meldaro.AdvancedChatChannels.events;

import net.Meldaro.AdvancedChatChannels.PlayerData;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerLeave implements Listener{
	
	@EventHandler
	public void onLeave(PlayerDisconnectEvent e){
		ProxiedPlayer player = e.getPlayer();
		PlayerData pa = PlayerData.findPlayerData(player);
		pa.removeThis();
	}

}
