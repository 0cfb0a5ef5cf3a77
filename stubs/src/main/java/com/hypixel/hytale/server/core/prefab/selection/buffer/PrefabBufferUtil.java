// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reads prefab files, once each: a JSON object whose "blocks" list holds x, y, z, name and rotation. */
public final class PrefabBufferUtil {
    private static final Map<Path, IPrefabBuffer> CACHE = new ConcurrentHashMap<>();

    private record PrefabFile(List<IPrefabBuffer.PrefabBlock> blocks) implements IPrefabBuffer {
        @Override
        public List<PrefabBlock> getBlocks() { return blocks == null ? List.of() : blocks; }
    }

    private PrefabBufferUtil() {}

    public static IPrefabBuffer getCached(Path prefabFile) {
        return CACHE.computeIfAbsent(prefabFile, path -> {
            try {
                return new Gson().fromJson(Files.readString(path), PrefabFile.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
