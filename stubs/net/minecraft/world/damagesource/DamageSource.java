// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What hurt an entity: a message id, the entity that hit (an arrow) and the one behind it (the archer). */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity responsible (the shooter for an arrow), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that struck (the arrow itself), or null. */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
