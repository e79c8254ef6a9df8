/*
 * Lets the server be shut down only when the user service reports the current user as an
 * administrator; anyone else gets a SecurityException and Server.shutdown is not reached.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.Server;
import com.lanvelor.ad.service.ServerManagementService;
import com.lanvelor.ad.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;

public class SecuredServerManagementService implements ServerManagementService {

	private final UserService userService;
	
	@Autowired
	public SecuredServerManagementService(UserService userService) {
		this.userService = userService;
	}
	
	@Override
	public void requestShutdown() {
		if (!userService.isCurrentUserAdministrator()) throw new SecurityException("Only members of the administrators group may shut down the server");
		Server.shutdown();
	}

}
