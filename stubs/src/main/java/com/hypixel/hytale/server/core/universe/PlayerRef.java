// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connected player: the messages it was sent, and what a player does (commands, moving, looking,
 * placing and breaking blocks, throwing), each done on the thread of the player's world.
 */
public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean printMessages;
    private volatile Ref<EntityStore> reference;
    private volatile World world;

    PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public Ref<EntityStore> getReference() { return reference; }

    public World getWorld() { return world; }

    public void setReference(Ref<EntityStore> reference, World world) {
        this.reference = reference;
        this.world = world;
    }

    public void sendMessage(Message message) {
        messages.add(message.getText());
        if (printMessages) System.out.println(message.getText());
    }

    public List<String> getMessages() { return messages; }

    public void setPrintMessages(boolean printMessages) { this.printMessages = printMessages; }

    public void command(String line) { CommandManager.handle(this, line); }

    public Vector3d getPosition() { return world.call(() -> new Vector3d(transform().getPosition())); }

    public void moveTo(double x, double y, double z) { world.call(() -> { transform().setPosition(new Vector3d(x, y, z)); return null; }); }

    /** Yaw 0 looks towards negative z; a positive pitch looks up (radians). */
    public void look(float yaw, float pitch) { world.call(() -> { transform().setRotation(new Rotation3f(pitch, yaw, 0f)); return null; }); }

    public boolean placeBlock(int x, int y, int z, String itemId) { return world.call(() -> world.placeBlock(this, x, y, z, itemId)); }

    public boolean breakBlock(int x, int y, int z) { return world.call(() -> world.breakBlock(this, x, y, z)); }

    /** Throws a projectile of the asset from the eyes along the look direction. */
    public Ref<EntityStore> throwProjectile(String projectileAssetName) {
        return world.call(() -> {
            TransformComponent transform = transform();
            Vector3d eyes = new Vector3d(transform.getPosition()).add(0, 1.6, 0);
            Holder<EntityStore> holder = new Holder<>();
            holder.putComponent(ProjectileComponent.getComponentType(), new ProjectileComponent(projectileAssetName, uuid,
                    new Transform(eyes, transform.getRotation()).getDirection().mul(0.8)));
            holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(eyes, transform.getRotation()));
            holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
            return world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
        });
    }

    private TransformComponent transform() { return world.getEntityStore().getStore().getComponent(reference, TransformComponent.getComponentType()); }
}
