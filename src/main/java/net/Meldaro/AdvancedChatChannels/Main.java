/*
 * Plug-in entry point on a BungeeCord proxy. On enable it stores itself as the shared instance and
 * prepares the settings, then registers the two commands and four event listeners with the proxy's
 * plugin manager.
 */
package net.Meldaro.AdvancedChatChannels;

import net.Meldaro.AdvancedChatChannels.commands.ACC;
import net.Meldaro.AdvancedChatChannels.commands.Chat;
import net.Meldaro.AdvancedChatChannels.events.PlayerChat;
import net.Meldaro.AdvancedChatChannels.events.PlayerJoin;
import net.Meldaro.AdvancedChatChannels.events.PlayerLeave;
import net.Meldaro.AdvancedChatChannels.events.ServerSwitch;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class Main extends Plugin {

	private static Main plugin;

	public static Main getPlugin() {
		return plugin;
	}

	@Override
	public void onEnable() {
		// This is set first, so getPlugin returns this instance from here on, including during the
		// setup and registration below.
		plugin = this;

		SettingsManager.setup();

		PluginManager pm = getProxy().getPluginManager();
		pm.registerCommand(this, new ACC());
		pm.registerCommand(this, new Chat());
		pm.registerListener(this, new PlayerChat());
		pm.registerListener(this, new PlayerJoin());
		pm.registerListener(this, new PlayerLeave());
		pm.registerListener(this, new ServerSwitch());
	}

}
