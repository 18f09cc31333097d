// Stand-in for Minecraft's ComponentSerialization: only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components in the text-component JSON form: a plain string, or an object with "text" or "translate"/"with"/"fallback",
 * the style fields ("color", "bold", ..., "click_event", "hover_event", "insertion") and "extra" for siblings.
 * Other formats go through that JSON form.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            try {
                JsonElement json = toJson(input);
                return DataResult.success(ops == JsonOps.INSTANCE ? cast(json) : JsonOps.INSTANCE.convertTo(ops, json));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Cannot encode component: " + e.getMessage());
            }
        }

        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops == JsonOps.INSTANCE ? (JsonElement) input : ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(Pair.of(fromJson(json), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Cannot decode component: " + e.getMessage());
            }
        }

        @SuppressWarnings("unchecked")
        private static <T> T cast(JsonElement json) { return (T) json; }
    };

    private ComponentSerialization() {}

    public static JsonElement toJson(Component c) {
        Style style = c.getStyle();
        if (c.getContents() instanceof PlainTextContents plain && style.isEmpty() && c.getSiblings().isEmpty()) return new JsonPrimitive(plain.text());
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof PlainTextContents plain) o.addProperty("text", plain.text());
        else if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component a) with.add(toJson(a));
                    else if (arg instanceof Number n) with.add(n);
                    else if (arg instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(arg));
                }
                o.add("with", with);
            }
        } else o.addProperty("text", c.getContents().resolve());
        if (style.getColor() != null) o.addProperty("color", style.getColor().serialize());
        // Only flags set to true are written, so a flag set explicitly to false comes back unset
        // after a round trip. Minecraft's codec writes false as well.
        putFlag(o, "bold", style.isBold());
        putFlag(o, "italic", style.isItalic());
        putFlag(o, "underlined", style.isUnderlined());
        putFlag(o, "strikethrough", style.isStrikethrough());
        putFlag(o, "obfuscated", style.isObfuscated());
        if (style.getInsertion() != null) o.addProperty("insertion", style.getInsertion());
        if (style.getClickEvent() != null) o.add("click_event", clickJson(style.getClickEvent()));
        // Only show_text hover events are written here and any other is dropped, whereas
        // Minecraft's codec also writes show_item and show_entity.
        if (style.getHoverEvent() instanceof HoverEvent.ShowText(Component value)) {
            JsonObject h = new JsonObject();
            h.addProperty("action", "show_text");
            h.add("value", toJson(value));
            o.add("hover_event", h);
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(toJson(s));
            o.add("extra", extra);
        }
        return o;
    }

    private static void putFlag(JsonObject o, String name, boolean value) { if (value) o.addProperty(name, true); }

    private static JsonObject clickJson(ClickEvent e) {
        JsonObject o = new JsonObject();
        switch (e) {
            case ClickEvent.RunCommand r -> { o.addProperty("action", "run_command"); o.addProperty("command", r.command()); }
            case ClickEvent.SuggestCommand s -> { o.addProperty("action", "suggest_command"); o.addProperty("command", s.command()); }
            case ClickEvent.OpenUrl u -> { o.addProperty("action", "open_url"); o.addProperty("url", u.uri().toString()); }
            case ClickEvent.OpenFile f -> { o.addProperty("action", "open_file"); o.addProperty("path", f.path()); }
            case ClickEvent.ChangePage p -> { o.addProperty("action", "change_page"); o.addProperty("page", p.page()); }
            case ClickEvent.CopyToClipboard c -> { o.addProperty("action", "copy_to_clipboard"); o.addProperty("value", c.value()); }
            default -> throw new IllegalArgumentException("Unknown click event " + e);
        }
        return o;
    }

    public static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement e : json.getAsJsonArray()) {
                Component part = fromJson(e);
                if (out == null) out = part.copy(); else out.append(part);
            }
            return out == null ? Component.empty() : out;
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        // Only "translate" and "text" objects decode in this stub, and anything else throws.
        // Minecraft also reads keybind, score, selector and nbt components.
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) {
                if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args.add(a.getAsNumber());
                else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args.add(a.getAsBoolean());
                else if (a.isJsonPrimitive()) args.add(a.getAsString());
                else args.add(fromJson(a));
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args.toArray()));
        } else if (o.has("text")) c = Component.literal(o.get("text").getAsString());
        else throw new IllegalArgumentException("Component has no text or translate: " + json);
        // No "font" or "shadow_color" field is read here or written by toJson, though Minecraft's
        // style codec handles both.
        Style style = Style.EMPTY;
        if (o.has("color")) {
            String color = o.get("color").getAsString();
            if (color.startsWith("#")) style = style.withColor(TextColor.fromRgb(Integer.parseInt(color.substring(1), 16)));
            else {
                ChatFormatting f = ChatFormatting.getByName(color);
                if (f == null || !f.isColor()) throw new IllegalArgumentException("Unknown color " + color);
                style = style.withColor(f);
            }
        }
        if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) style = style.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) style = style.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) style = style.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) style = style.withInsertion(o.get("insertion").getAsString());
        if (o.has("click_event")) style = style.withClickEvent(clickFromJson(o.getAsJsonObject("click_event")));
        if (o.has("hover_event")) {
            JsonObject h = o.getAsJsonObject("hover_event");
            // Hover events with any other action are ignored without error, where Minecraft
            // decodes show_item and show_entity too.
            if ("show_text".equals(h.get("action").getAsString())) style = style.withHoverEvent(new HoverEvent.ShowText(fromJson(h.get("value"))));
        }
        c.setStyle(style);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
        return c;
    }

    private static ClickEvent clickFromJson(JsonObject o) {
        String action = o.get("action").getAsString();
        return switch (action) {
            case "run_command" -> new ClickEvent.RunCommand(o.get("command").getAsString());
            case "suggest_command" -> new ClickEvent.SuggestCommand(o.get("command").getAsString());
            case "open_url" -> new ClickEvent.OpenUrl(URI.create(o.get("url").getAsString()));
            case "open_file" -> new ClickEvent.OpenFile(o.get("path").getAsString());
            case "change_page" -> new ClickEvent.ChangePage(o.get("page").getAsInt());
            case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(o.get("value").getAsString());
            default -> throw new IllegalArgumentException("Unknown click action " + action);
        };
    }

}
