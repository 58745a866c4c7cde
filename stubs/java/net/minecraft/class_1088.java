// Stand-in for the game's model loader, by its intermediary name; not part of the mod. The
// handlers injected at the head of loadModelFromJson run first, as the Mixin framework weaves
// them; the stand-in launcher fills that list from the mods' mixin configs.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class class_1088 {
    public static final List<BiConsumer<class_2960, CallbackInfoReturnable<Object>>> LOAD_MODEL_HEAD = new ArrayList<>();

    /** The model read for this id (here, its id); what a cancelling handler set instead. */
    public Object loadModelFromJson(class_2960 id) {
        CallbackInfoReturnable<Object> callback = new CallbackInfoReturnable<>("loadModelFromJson", true);
        for (BiConsumer<class_2960, CallbackInfoReturnable<Object>> handler : LOAD_MODEL_HEAD) {
            handler.accept(id, callback);
            if (callback.isCancelled()) return callback.getReturnValue();
        }
        // Returns the id; the game's method parses the model's JSON instead.
        return id;
    }
}
