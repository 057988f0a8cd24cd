package com.telnenix.app;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

// Cached composable lambdas used by RogaineUi.
public final class ComposableSingletons$RogaineUiKt {
    /**
     * Shared holder for the RogaineUi lambdas. Each one is built once when the class loads and is
     * reused on every recomposition. None of them reads outer values, so one instance serves every
     * call site.
     */
    public static final ComposableSingletons$RogaineUiKt INSTANCE = new ComposableSingletons$RogaineUiKt();

    /**
     * This integer key must match the one passed to traceEventStart below, so both refer to the
     * same lambda in traces. This is the label for the time field, entered as hours and minutes.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_1159379994 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1159379994, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer num) {
            // Bridge for the generic Function2 signature. Unboxing throws if num is null.
            invoke(composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer $composer, int $changed) {
            ComposerKt.sourceInformation($composer, "C84@4243L19:RogaineUi.kt#pp57fb");
            // When the low two bits of $changed equal 2, the caller reports no change and the
            // composer may skip. Otherwise the label is emitted.
            if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1159379994, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-1159379994.<anonymous> (RogaineUi.kt:84)");
                }
                TextKt.Text_Nvy7gAk("Время, ч:мм", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                // Start and end tracing are both gated on isTraceInProgress, so each
                // traceEventStart is paired with one traceEventEnd. Both branches return with the
                // same effect.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            // A skip must still move past this group, so the composables that follow read their
            // own slots.
            $composer.skipToGroupEnd();
        }
    });

    /**
     * Penalty-rate label. It has the same structure as the time label; only the key and text
     * differ.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_1568042801 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1568042801, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer num) {
            invoke(composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer $composer, int $changed) {
            ComposerKt.sourceInformation($composer, "C90@4717L22:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1568042801, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-1568042801.<anonymous> (RogaineUi.kt:90)");
                }
                TextKt.Text_Nvy7gAk("Штраф, очк/мин", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }
    });

    /**
     * This is button content, so it runs with a RowScope receiver and uses the three-argument
     * form.
     */
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_1741183063 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1741183063, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$Button, Composer $composer, int $changed) {
            // A null receiver throws here, before any composition work starts.
            Intrinsics.checkNotNullParameter($this$Button, "$this$Button");
            ComposerKt.sourceInformation($composer, "C219@12961L14:RogaineUi.kt#pp57fb");
            // Mask 17 keeps bit 0 and bit 4. A result of exactly 16 is the no-change state for
            // this receiver form, the same role 2 plays against mask 3 in the two-argument
            // lambdas.
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1741183063, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-1741183063.<anonymous> (RogaineUi.kt:219)");
                }
                TextKt.Text_Nvy7gAk("Дальше", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Label for the code field. It is plain content with no receiver, so it uses the two-argument
     * form and mask 3.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_223485485 = (Function2) ComposableLambdaKt.composableLambdaInstance(-223485485, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer num) {
            invoke(composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer $composer, int $changed) {
            ComposerKt.sourceInformation($composer, "C214@12611L11:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-223485485, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-223485485.<anonymous> (RogaineUi.kt:214)");
                }
                TextKt.Text_Nvy7gAk("Код", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }
    });

    /**
     * Text-button content. It has the same RowScope shape and mask 17 as the button above.
     */
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_991724755 = (Function3) ComposableLambdaKt.composableLambdaInstance(-991724755, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C226@13335L15:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-991724755, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-991724755.<anonymous> (RogaineUi.kt:226)");
                }
                // The leading angle character is part of the label text itself.
                TextKt.Text_Nvy7gAk("‹ Назад", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Text-button content, identical to the others apart from the key and text.
     */
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_1359217948 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1359217948, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C227@13399L18:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1359217948, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$-1359217948.<anonymous> (RogaineUi.kt:227)");
                }
                TextKt.Text_Nvy7gAk("Пропустить", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * This key is positive, so the field and getter names have no underscore. A negative key shows
     * up as a leading underscore in both names, and the getter must match the field.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$1952754294 = (Function3) ComposableLambdaKt.composableLambdaInstance(1952754294, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C223@13217L13:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1952754294, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$1952754294.<anonymous> (RogaineUi.kt:223)");
                }
                TextKt.Text_Nvy7gAk("Не КП", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Text-button content, with the same receiver form and skip test as the other text buttons.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$849906533 = (Function3) ComposableLambdaKt.composableLambdaInstance(849906533, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C229@13502L14:RogaineUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(849906533, $changed, -1, "com.telnenix.app.ComposableSingletons$RogaineUiKt.lambda$849906533.<anonymous> (RogaineUi.kt:229)");
                }
                TextKt.Text_Nvy7gAk("Готово", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            $composer.skipToGroupEnd();
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Getters hand the cached instances to RogaineUi. Each returns the same static object on every
     * call, so Compose sees the content parameter as unchanged between recompositions.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_1159379994$app() {
        return _lambda$_1159379994;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_1568042801$app() {
        return _lambda$_1568042801;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1741183063$app() {
        return _lambda$_1741183063;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_223485485$app() {
        return _lambda$_223485485;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_991724755$app() {
        return _lambda$_991724755;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1359217948$app() {
        return _lambda$_1359217948;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1952754294$app() {
        return lambda$1952754294;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$849906533$app() {
        return lambda$849906533;
    }
}
