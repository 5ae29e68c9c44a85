// Stand-in for the texture manager: textures by id; registering over an id or releasing it closes
// the texture that was there.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        texture.id = id;
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture)
            old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null)
            texture.close();
    }
}
