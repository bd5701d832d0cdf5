/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of heads and
 * skulls. The owner is kept as its id and name, whether it was given as a player or a profile.
 */
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class SkullItemMeta extends BaseMeta implements SkullMeta {

    private UUID ownerId;
    private String ownerName;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    /**
     * Only the profile's id and name are kept, and its textures and other properties are dropped;
     * Bukkit's skull meta keeps the whole profile.
     */
    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        ownerId = profile == null ? null : profile.getUniqueId();
        ownerName = profile == null ? null : profile.getName();
    }

    @Override
    public SkullItemMeta clone() {
        return (SkullItemMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(((SkullItemMeta) other).ownerId, ownerId)
                && Objects.equals(((SkullItemMeta) other).ownerName, ownerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerId, ownerName);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (ownerId != null || ownerName != null) {
            final Map<String, Object> owner = new LinkedHashMap<>();
            if (ownerId != null) {
                owner.put("uuid", ownerId.toString());
            }
            if (ownerName != null) {
                owner.put("name", ownerName);
            }
            out.put("skull-owner", owner);
        }
        return out;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("skull-owner") instanceof Map<?, ?> owner) {
            ownerId = owner.get("uuid") instanceof String id ? UUID.fromString(id) : null;
            ownerName = owner.get("name") instanceof String name ? name : null;
        }
    }
}
