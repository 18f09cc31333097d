// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the key mappings and categories mods add.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    /**
     * This stub only appends the mapping to this event's list; NeoForge's version adds it to the
     * game options' key mapping array.
     */
    public void register(KeyMapping key) { keyMappings.add(key); }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Category already registered: " + category);
        categories.add(category);
    }

    public List<KeyMapping> getKeyMappings() { return keyMappings; }

    public List<KeyMapping.Category> getCategories() { return categories; }
}
