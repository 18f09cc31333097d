// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client process.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private String localIp;

    public IntegratedServer(Path worldFolder) { super(worldFolder); }

    public void setLocalIp(String ip) { localIp = ip; }
    public String getLocalIp() { return localIp; }
}
