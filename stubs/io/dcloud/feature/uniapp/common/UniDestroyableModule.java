package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module that is told when its instance is destroyed.
 */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
