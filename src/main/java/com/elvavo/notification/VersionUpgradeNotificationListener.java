/*
 * Callback contract through which an implementer receives a version-upgrade payload.
 */
package com.elvavo.notification;

import com.elvavo.management.messages.dto.MUMSVersionUpgrade;

public interface VersionUpgradeNotificationListener {
	void processUpgradeNotification(MUMSVersionUpgrade payload);
}
