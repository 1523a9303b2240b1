/*
 * Implements /chat <channel>: looks up a channel by name and passes the player to
 * Channel.tryToConnect, replying with usage or an unknown-channel message when the input does not
 * fit.
 */
package net.Meldaro.AdvancedChatChannels.commands;

import net.Meldaro.AdvancedChatChannels.Channel;
import net.Meldaro.AdvancedChatChannels.SettingsManager;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Chat extends Command {
	
	public Chat(){
		super("chat");
	}

	public void execute(CommandSender sender, String[] args) {
		
	 	if (!(sender instanceof ProxiedPlayer))
	 		return;
	 	ProxiedPlayer player = (ProxiedPlayer) sender;
	 	
	 	// Exactly one argument is accepted; no arguments, or two or more words, both print the
	 	// usage.
	 	if (args.length < 1 || args.length > 1) {
			player.sendMessage(SettingsManager.getMessage("usage").replace("%usage", "/chat <channel>"));
			return;
		}
		String channelName = args[0];
		Channel channel = Channel.findChannelByName(channelName);
		if(channel == null){
			player.sendMessage(SettingsManager.getMessage("unknown-channel"));
			return;
		}
	
		channel.tryToConnect(false, player, false);
	}

}
