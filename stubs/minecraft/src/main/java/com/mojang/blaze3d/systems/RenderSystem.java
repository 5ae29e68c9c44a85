// Stand-in for the render system: the projection type the current pass set, the model-view matrix, the dynamic transform
// uniforms (model-view, colour, offset, texture matrix, written as floats) and a device whose render
// passes record every draw in its draws list.
package com.mojang.blaze3d.systems;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class RenderSystem {
    static final int COLOR_OFFSET = 16;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static volatile ProjectionType projectionType;

    private RenderSystem() {
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static void setProjectionType(ProjectionType type) {
        projectionType = type;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        // MODEL_VIEW is never changed here, so every copy is the identity matrix.
        return new Matrix4f(MODEL_VIEW);
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /** The stand-in has no global uniforms to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public enum ProjectionType {
        PERSPECTIVE("distance_to_origin"), ORTHOGRAPHIC("by_z");

        private final String sorting;

        ProjectionType(String sorting) {
            this.sorting = sorting;
        }

        public String vertexSorting() {
            return sorting;
        }
    }

    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc offset, Matrix4fc texture) {
            // A fresh buffer each call, packed without padding: model-view at 0, colour at 16,
            // offset at 20, texture matrix at 23.
            float[] data = new float[16 + 4 + 3 + 16];
            modelView.get(data, 0);
            float[] colorAndOffset = { color.x(), color.y(), color.z(), color.w(), offset.x(), offset.y(), offset.z() };
            System.arraycopy(colorAndOffset, 0, data, COLOR_OFFSET, colorAndOffset.length);
            texture.get(data, COLOR_OFFSET + colorAndOffset.length);
            return new GpuBuffer(data).slice();
        }
    }

    public static final class GpuDevice {
        public final List<RenderPass.Draw> draws = new CopyOnWriteArrayList<>();

        public CommandEncoder createCommandEncoder() {
            return new CommandEncoder(draws);
        }
    }

    public record CommandEncoder(List<RenderPass.Draw> draws) {
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                GpuTextureView depth, OptionalDouble clearDepth) {
            // The label, targets and clear values are ignored; each pass only appends its draws to
            // the device's list.
            return new RenderPass(draws);
        }
    }
}
