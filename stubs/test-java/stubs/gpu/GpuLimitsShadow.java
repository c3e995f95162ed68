package stubs.gpu;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GPU driver, which the host lacks: asked for GL_MAX_TEXTURE_SIZE it
 * answers 4096 (the photo pager sizes its images by it); other queries leave the values as they
 * are. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(GLES10.class)
public class GpuLimitsShadow {

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 4096;
        }
    }
}
