package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;

/**
 * Base class of the resources a deployment package holds besides its artifacts.
 */
public abstract class MiddlewareResource extends BaseConfigurationItem {
}
