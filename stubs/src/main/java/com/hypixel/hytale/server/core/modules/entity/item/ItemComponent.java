// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.List;
import java.util.UUID;

/** An item lying in the world. */
public class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();
    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) { this.itemStack = itemStack; }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    public ItemStack getItemStack() { return itemStack; }

    /** One item entity per stack, at the position, to be added to the store. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> items, Vector3d position, Rotation3f rotation) {
        Holder<EntityStore>[] holders = new Holder[items.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = new Holder<>();
            holders[i].putComponent(TYPE, new ItemComponent(items.get(i)));
            holders[i].putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
            holders[i].putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        }
        return holders;
    }
}
