// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A fixed number of item slots. */
public class SimpleItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) { this.slots = new ItemStack[capacity]; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    public void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack; }
}
