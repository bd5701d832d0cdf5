/*
 * Checks the rules the update notice and the Discord notice rest on: versions compare number by
 * number, a release above its pre-release, a leading "v" ignored; only https webhook URLs on
 * Discord's own hosts are accepted.
 */
package com.jaldevik.upgrader.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntegrationRulesTest {

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(UpdateChecker.compareVersions("1.0.10", "1.0.2") > 0);
        assertTrue(UpdateChecker.compareVersions("0.9.5", "1.0.0") < 0);
        assertEquals(0, UpdateChecker.compareVersions("1.2", "1.2.0"));
        assertTrue(UpdateChecker.compareVersions("1.2.0", "1.2.0-rc1") > 0);
        assertTrue(UpdateChecker.compareVersions("1.2.0-RC2", "1.2.0-rc1") > 0);
        assertTrue(UpdateChecker.compareVersions("v1.0.1", "1.0.0") > 0);
    }

    @Test
    void onlyDiscordWebhookUrlsAreAccepted() {
        assertTrue(DiscordWebhook.isDiscordWebhook("https://discord.com/api/webhooks/1/t"));
        assertTrue(DiscordWebhook.isDiscordWebhook("https://ptb.discordapp.com:8443/api/webhooks/1/t"));
        assertFalse(DiscordWebhook.isDiscordWebhook("http://discord.com/api/webhooks/1/t"));
        assertFalse(DiscordWebhook.isDiscordWebhook("https://discord.com.example.net/api/webhooks/1/t"));
        assertFalse(DiscordWebhook.isDiscordWebhook("https://notdiscord.com/api/webhooks/1/t"));
        assertFalse(DiscordWebhook.isDiscordWebhook("https://discord.com/webhooks/1/t"));
        assertFalse(DiscordWebhook.isDiscordWebhook("https://discord.com/api/webhooks/a b"));
    }
}
