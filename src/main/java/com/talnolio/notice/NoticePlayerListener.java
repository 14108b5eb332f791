/*
 * Bukkit listener that asks the plugin to start the broadcast on each join and to stop it once no
 * players remain online.
 */
package com.talnolio.notice;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 접속/퇴장 시 서버 전체 주기 공지의 수신자 존재 여부에 따라 자동 시작/중단합니다.
 */
public final class NoticePlayerListener implements Listener {

    private final NoticePlugin plugin;

    public NoticePlayerListener(NoticePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // startIfNeeded runs through the plugin's global execution path.
        plugin.executeGlobal(plugin::startIfNeeded);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Deferring the check by one tick means the leaving player, who can still be listed as
        // online during the quit event, is no longer counted.
        plugin.executeGlobalLater(() -> {
            if (plugin.getServer().getOnlinePlayers().isEmpty()) {
                plugin.stopBroadcastTask();
            }
        }, 1L);
    }
}
