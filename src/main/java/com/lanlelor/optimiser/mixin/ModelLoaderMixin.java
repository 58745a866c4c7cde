/*
 * Hooks the model loader's JSON model loading: when ModelBakeOptimizer.shouldSkipModel accepts the
 * model id's string form, loading is cancelled and null is returned instead.
 */
package com.lanlelor.optimiser.mixin;

import com.lanlelor.optimiser.modules.ModelBakeOptimizer;

import net.minecraft.class_1088;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1088.class)
public abstract class ModelLoaderMixin {

    /**
     * require = 0 lets the game start even if no matching method is found.
     */
    @Inject(method = "loadModelFromJson", at = @At("HEAD"), cancellable = true, require = 0)
    private void nytheriaoptimiser$skipBrokenModels(class_2960 id, CallbackInfoReturnable<?> cir) {
        if (ModelBakeOptimizer.shouldSkipModel(id.toString())) {
            cir.setReturnValue(null);
        }
    }
}
