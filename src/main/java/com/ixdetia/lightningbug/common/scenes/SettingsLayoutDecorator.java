/*
 * Settings handler that wraps another handler, so handlers can be chained. getRootHandler follows
 * the chain of decorators to its innermost plain handler.
 */
package com.ixdetia.lightningbug.common.scenes;

import android.content.Context;

public abstract class SettingsLayoutDecorator extends SettingsLayoutHandler
{
    private SettingsLayoutHandler mDecoratedHandler;

    public void setDecoratedHandler(SettingsLayoutHandler decoratedHandler)
    {
        this.mDecoratedHandler = decoratedHandler;
    }

    public SettingsLayoutHandler getDecoratedHandler()
    {
        return this.mDecoratedHandler;
    }

    /**
     * Recurses on the argument, not on this. If A wraps B and B wraps plain C, then
     * getRootHandler(A) returns C. A decorator with no handler set ends the chain and returns
     * null.
     */
    protected SettingsLayoutHandler getRootHandler(SettingsLayoutDecorator decorator)
    {
        SettingsLayoutHandler decoratedHandler = decorator.getDecoratedHandler();
        if (decoratedHandler instanceof SettingsLayoutDecorator) {
            return this.getRootHandler((SettingsLayoutDecorator)decoratedHandler);
        } else {
            return decoratedHandler;
        }
    }

    public SettingsLayoutDecorator(Context context)
    {
        super(context);
    }
}
