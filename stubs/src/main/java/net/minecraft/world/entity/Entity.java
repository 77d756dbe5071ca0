// Stand-in for the host's entity: a typed thing in a level with a position, tags and persistent data; no physics.
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    protected Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    @Nullable
    private RemovalReason removalReason;
    private CompoundTag persistentData = new CompoundTag();
    @Nullable
    private List<ICapabilityProvider> capabilities;
    private final Set<String> tags = new HashSet<>();
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean shiftKeyDown;
    /** f_19789_: fallDistance. */
    public float f_19789_;
    /** f_19864_: hurtMarked, velocity must be sent to clients. */
    public boolean f_19864_;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** m_6095_: getType. */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** m_19879_: getId, this run's number of the entity. */
    public int m_19879_() {
        return id;
    }

    /** m_20148_: getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** m_9236_: level. */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** m_20194_: getServer. */
    @Nullable
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    /** Forge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * The value a mod attached for the capability. The providers are gathered once, on the first
     * lookup, through AttachCapabilitiesEvent, as Forge gathers them when the entity is made.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (capabilities == null) {
            AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(this);
            MinecraftForge.EVENT_BUS.post(event);
            capabilities = List.copyOf(event.getCapabilities().values());
        }
        for (ICapabilityProvider provider : capabilities) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.resolve().isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** m_20185_: getX. */
    public double m_20185_() {
        return x;
    }

    /** m_20186_: getY. */
    public double m_20186_() {
        return y;
    }

    /** m_20189_: getZ. */
    public double m_20189_() {
        return z;
    }

    /** m_146903_: getBlockX. */
    public int m_146903_() {
        return (int) Math.floor(x);
    }

    /** m_146904_: getBlockY. */
    public int m_146904_() {
        return (int) Math.floor(y);
    }

    /** m_146907_: getBlockZ. */
    public int m_146907_() {
        return (int) Math.floor(z);
    }

    /** m_20182_: position. */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** m_20183_: blockPosition. */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** m_146902_: chunkPosition. */
    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
    }

    /** m_146908_: getYRot. */
    public float m_146908_() {
        return yRot;
    }

    /** m_146909_: getXRot. */
    public float m_146909_() {
        return xRot;
    }

    /** m_20155_: getRotationVector (x pitch, y yaw). */
    public Vec2 m_20155_() {
        return new Vec2(xRot, yRot);
    }

    /** m_6027_: setPos. */
    public void m_6027_(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    /** m_6021_: teleportTo within the level. */
    public void m_6021_(double nx, double ny, double nz) {
        m_6027_(nx, ny, nz);
    }

    /** m_7678_: moveTo with rotation. */
    public void m_7678_(double nx, double ny, double nz, float yaw, float pitch) {
        m_6027_(nx, ny, nz);
        yRot = yaw % 360.0F;
        xRot = Math.max(-90.0F, Math.min(90.0F, pitch));
    }

    /** m_20184_: getDeltaMovement. */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** m_20256_: setDeltaMovement. */
    public void m_20256_(Vec3 v) {
        deltaMovement = v;
    }

    /** m_20334_: setDeltaMovement. */
    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** m_20206_: getBbHeight. */
    public float m_20206_() {
        return type.getHeight();
    }

    /** m_20205_: getBbWidth. */
    public float m_20205_() {
        return type.getWidth();
    }

    /** m_20191_: getBoundingBox, the type's size around the feet. */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    /** m_20192_: getEyeHeight. */
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    /** m_146892_: getEyePosition. */
    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    /** m_20154_: getLookAngle. */
    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    /** m_20252_: getViewVector, the unit vector the rotation looks along. */
    public Vec3 m_20252_(float partialTicks) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    /** m_19907_: pick, the first block (not air) along the look within a distance, or a miss. */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 eye = m_146892_();
        Vec3 look = m_20252_(partialTicks);
        for (double d = 0; d <= distance; d += 0.05) {
            Vec3 p = eye.m_82549_(look.m_82490_(d));
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (!level.m_8055_(bp).m_60795_()) return new BlockHitResult(p, Direction.UP, bp, false);
        }
        Vec3 end = eye.m_82549_(look.m_82490_(distance));
        return BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274561_(end.f_82479_, end.f_82480_, end.f_82481_));
    }

    /** m_20280_: distanceToSqr. */
    public double m_20280_(Entity e) {
        return m_20275_(e.x, e.y, e.z);
    }

    /** m_20275_: distanceToSqr a point. */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** m_20270_: distanceTo. */
    public float m_20270_(Entity e) {
        return (float) Math.sqrt(m_20280_(e));
    }

    /** m_7755_: getName, the custom name or the type's name. */
    public Component m_7755_() {
        return customName != null ? customName : m_6095_().m_20676_();
    }

    /** m_5446_: getDisplayName. */
    public Component m_5446_() {
        return m_7755_();
    }

    /** m_6302_: getScoreboardName. */
    public String m_6302_() {
        return uuid.toString();
    }

    /** m_6593_: setCustomName. */
    public void m_6593_(@Nullable Component name) {
        customName = name;
    }

    /** m_20340_: setCustomNameVisible. */
    public void m_20340_(boolean v) {
        customNameVisible = v;
    }

    /** m_20242_: setNoGravity. */
    public void m_20242_(boolean v) {
        noGravity = v;
    }

    /** m_20331_: setInvulnerable. */
    public void m_20331_(boolean v) {
        invulnerable = v;
    }

    /** m_20147_: isInvulnerable. */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** m_20225_: setSilent. */
    public void m_20225_(boolean v) {
        silent = v;
    }

    /** m_6842_: setInvisible. */
    public void m_6842_(boolean v) {
        invisible = v;
    }

    /** m_6144_: isShiftKeyDown. */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** m_20260_: setShiftKeyDown (a player's client sneaking). */
    public void m_20260_(boolean v) {
        shiftKeyDown = v;
    }

    /** m_19880_: getTags. */
    public Set<String> m_19880_() {
        return tags;
    }

    /** m_20049_: addTag. */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    /** m_6084_: isAlive. */
    public boolean m_6084_() {
        return removalReason == null;
    }

    /** m_213877_: isRemoved. */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** m_142687_: remove, taking the entity out of its level. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    /** m_146870_: discard. */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** m_6074_: kill. */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** m_6096_: interact, a player's right click on this entity; most entities ignore it. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** m_6087_: isPickable, whether looks and shots can hit it. */
    public boolean m_6087_() {
        return false;
    }

    /** m_5833_: isSpectator. */
    public boolean m_5833_() {
        return false;
    }

    /** m_269291_: damageSources. */
    public DamageSources m_269291_() {
        return new DamageSources();
    }

    /** m_6469_: hurt; an entity without health takes no damage unless it is invulnerable-free and killable. */
    public boolean m_6469_(DamageSource source, float amount) {
        return !invulnerable && !m_213877_();
    }

    /** m_19983_: spawnAtLocation, drops a stack as an item entity here. */
    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.m_7967_(item);
        return item;
    }

    /** m_20310_: hasPermissions; only players and the console hold op levels. */
    public boolean m_20310_(int level) {
        return false;
    }

    /** m_20203_: createCommandSourceStack, the entity running a command. */
    public CommandSourceStack m_20203_() {
        CommandSource output = this instanceof CommandSource cs ? cs : CommandSource.f_80164_;
        return new CommandSourceStack(output, m_20182_(), m_20155_(), level instanceof ServerLevel sl ? sl : null,
                permissionLevel(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    protected int permissionLevel() {
        return 0;
    }

    /** Advances one tick; the stand-in moves nothing by itself. */
    public void m_8119_() {
        tickCount++;
    }

    /** m_20223_: save, with the type id; false for an entity that is gone or has no id. */
    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_()) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return false;
        tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }

    /** m_20240_: saveWithoutId, the entity's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128347_("PosX", x);
        tag.m_128347_("PosY", y);
        tag.m_128347_("PosZ", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (invulnerable) tag.m_128379_("Invulnerable", true);
        if (silent) tag.m_128379_("Silent", true);
        if (invisible) tag.m_128379_("Invisible", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (!persistentData.m_128456_()) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** m_20258_: load. */
    public void m_20258_(CompoundTag tag) {
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        noGravity = tag.m_128471_("NoGravity");
        invulnerable = tag.m_128471_("Invulnerable");
        silent = tag.m_128471_("Silent");
        invisible = tag.m_128471_("Invisible");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** Subclasses define the data the host keeps in step with clients; the stand-in sends none. */
    protected void m_8097_() {
    }

    /** Subclasses add their own fields to a save. */
    protected void m_7380_(CompoundTag tag) {
    }

    /** Subclasses read their own fields from a save. */
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
