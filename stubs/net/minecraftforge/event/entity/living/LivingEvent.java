// Stand-in for Forge, the mod loader (no registry here serves it).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingEvent {
    /** Cancelling it skips the entity's update for this tick. */
    public static class LivingTickEvent {
        private final LivingEntity entity;
        private boolean canceled;

        public LivingTickEvent(LivingEntity entity) {
            this.entity = entity;
        }

        public LivingEntity getEntity() {
            return entity;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }
}
