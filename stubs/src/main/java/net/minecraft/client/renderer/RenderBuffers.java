// Part of the host stand-in (stubs/): Minecraft's RenderBuffers, owner of the buffer source the world is drawn with.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public RenderBuffers() {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
