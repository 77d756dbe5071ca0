/*
 * Holds one staff task as strings and primitives. The status is stored as the enum's name and read
 * through status(), which turns a null or unknown value into OPEN. The role limits are loose names
 * that are resolved to StaffRole values each time they are checked. toNbt and fromNbt carry every
 * field under its own field name as the key, and toNbt writes null strings as empty.
 */
package net.bravotec.shuruisutilities.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One entry on the staff task board. Public fields, so Gson writes it to staff_tasks.json as is;
 * {@link #toNbt()} / {@link #fromNbt} carry it across the shard sync.
 */
public class StaffTask {

    public enum Status { OPEN, ACCEPTED, COMPLETED, APPROVED }

    public String id = UUID.randomUUID().toString();
    public String title = "";
    public String description = "";
    /** Role enum names that may take the task; empty = any role. */
    public List<String> roles = new ArrayList<>();
    /**
     * Raw enum name. Read and write it through status() and setStatus so that a bad value can't
     * leak out.
     */
    public String status = Status.OPEN.name();
    public String createdBy = "";
    public String createdByName = "";
    public String acceptedBy = "";
    public String acceptedByName = "";
    public long acceptedAt;
    public long completedAt;
    public String reviewedBy = "";
    public String reviewedByName = "";
    public long reviewedAt;
    public String lastDenialReason = "";
    public int denials;

    /** An unknown stored status reads as OPEN. */
    public Status status() {
        try {
            // valueOf is case-sensitive, so a stored "accepted" reads as OPEN.
            return status == null ? Status.OPEN : Status.valueOf(status);
        } catch (IllegalArgumentException e) {
            return Status.OPEN;
        }
    }

    public void setStatus(Status s) { status = s.name(); }

    /** The roles named by the task that still exist. */
    public List<StaffRole> roleList() {
        List<StaffRole> out = new ArrayList<>();
        if (roles == null) return out;
        for (String r : roles) {
            // Names that resolve to no role are dropped, so ["helper", "x"] gives [HELPER].
            StaffRole role = StaffRole.byLooseName(r);
            if (role != null) out.add(role);
        }
        return out;
    }

    /** A task naming no role is open to every role. */
    public boolean isForRole(StaffRole role) {
        if (role == null) return false;
        List<StaffRole> list = roleList();
        // If every named role fails to resolve, the list is empty and the task counts as open to
        // every role.
        return list.isEmpty() || list.contains(role);
    }

    public UUID acceptedById() {
        if (acceptedBy == null || acceptedBy.isEmpty()) return null;
        // An empty or malformed acceptedBy gives null rather than an exception, so callers need
        // only a null check.
        try {
            return UUID.fromString(acceptedBy);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128359_("title", nz(title));
        tag.m_128359_("description", nz(description));
        ListTag list = new ListTag();
        // A null roles list is written as an empty list; fromNbt always rebuilds a non-null list.
        if (roles != null) for (String r : roles) list.add(StringTag.m_129297_(r));
        tag.m_128365_("roles", list);
        // Writes the normalized status, so an unknown stored value goes over the sync as OPEN.
        tag.m_128359_("status", status().name());
        tag.m_128359_("createdBy", nz(createdBy));
        tag.m_128359_("createdByName", nz(createdByName));
        tag.m_128359_("acceptedBy", nz(acceptedBy));
        tag.m_128359_("acceptedByName", nz(acceptedByName));
        tag.m_128356_("acceptedAt", acceptedAt);
        tag.m_128356_("completedAt", completedAt);
        tag.m_128359_("reviewedBy", nz(reviewedBy));
        tag.m_128359_("reviewedByName", nz(reviewedByName));
        tag.m_128356_("reviewedAt", reviewedAt);
        tag.m_128359_("lastDenialReason", nz(lastDenialReason));
        tag.m_128405_("denials", denials);
        return tag;
    }

    public static StaffTask fromNbt(CompoundTag tag) {
        StaffTask t = new StaffTask();
        t.id = tag.m_128461_("id");
        t.title = tag.m_128461_("title");
        t.description = tag.m_128461_("description");
        t.roles = new ArrayList<>();
        ListTag list = tag.m_128437_("roles", 8); // 8 = string tag type
        for (int i = 0; i < list.size(); i++) t.roles.add(list.m_128778_(i));
        // Copied as is; status() applies the OPEN fallback when it is read.
        t.status = tag.m_128461_("status");
        t.createdBy = tag.m_128461_("createdBy");
        t.createdByName = tag.m_128461_("createdByName");
        t.acceptedBy = tag.m_128461_("acceptedBy");
        t.acceptedByName = tag.m_128461_("acceptedByName");
        t.acceptedAt = tag.m_128454_("acceptedAt");
        t.completedAt = tag.m_128454_("completedAt");
        t.reviewedBy = tag.m_128461_("reviewedBy");
        t.reviewedByName = tag.m_128461_("reviewedByName");
        t.reviewedAt = tag.m_128454_("reviewedAt");
        t.lastDenialReason = tag.m_128461_("lastDenialReason");
        t.denials = tag.m_128451_("denials");
        return t;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
