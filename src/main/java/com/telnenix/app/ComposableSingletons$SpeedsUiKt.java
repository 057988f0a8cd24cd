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

// Cached composable lambdas used by SpeedsUi.
public final class ComposableSingletons$SpeedsUiKt {
    /**
     * Shared holder for the SpeedsUi lambdas. Each is created once at class load and reused across
     * recompositions, since none reads outer values.
     */
    public static final ComposableSingletons$SpeedsUiKt INSTANCE = new ComposableSingletons$SpeedsUiKt();

    /**
     * Label for the user's own time, entered as minutes and seconds. It uses the two-argument
     * form, so the skip test uses mask 3.
     */
    private static Function2<Composer, Integer, Unit> lambda$1732020683 = (Function2) ComposableLambdaKt.composableLambdaInstance(1732020683, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer num) {
            // Unboxing here throws if the boxed change flags are null.
            invoke(composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer $composer, int $changed) {
            ComposerKt.sourceInformation($composer, "C106@5730L26:SpeedsUi.kt#pp57fb");
            // A value of 2 in the low two bits means nothing changed, which lets the composer skip
            // the Text call.
            if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1732020683, $changed, -1, "com.telnenix.app.ComposableSingletons$SpeedsUiKt.lambda$1732020683.<anonymous> (SpeedsUi.kt:106)");
                }
                TextKt.Text_Nvy7gAk("Моё время, мин:сек", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            // A skip must still advance past this group to keep later slots aligned.
            $composer.skipToGroupEnd();
        }
    });

    /**
     * Text-button content with a RowScope receiver, so the skip test uses mask 17, where 16 means
     * unchanged.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$100058595 = (Function3) ComposableLambdaKt.composableLambdaInstance(100058595, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            // A null receiver fails here, before any composition work.
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C120@6547L10:SpeedsUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(100058595, $changed, -1, "com.telnenix.app.ComposableSingletons$SpeedsUiKt.lambda$100058595.<anonymous> (SpeedsUi.kt:120)");
                }
                TextKt.Text_Nvy7gAk("OK", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
                // traceEventEnd runs only while tracing is active, matching the guarded
                // traceEventStart above.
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
     * Text-button content with the same shape as the button above; only the key and text differ.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$1979108093 = (Function3) ComposableLambdaKt.composableLambdaInstance(1979108093, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C124@6676L21:SpeedsUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1979108093, $changed, -1, "com.telnenix.app.ComposableSingletons$SpeedsUiKt.lambda$1979108093.<anonymous> (SpeedsUi.kt:124)");
                }
                TextKt.Text_Nvy7gAk("Как в расчёте", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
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
     * Text-button content that shares the receiver form and mask 17.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$1843798758 = (Function3) ComposableLambdaKt.composableLambdaInstance(1843798758, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
            ComposerKt.sourceInformation($composer, "C125@6746L14:SpeedsUi.kt#pp57fb");
            if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1843798758, $changed, -1, "com.telnenix.app.ComposableSingletons$SpeedsUiKt.lambda$1843798758.<anonymous> (SpeedsUi.kt:125)");
                }
                TextKt.Text_Nvy7gAk("Отмена", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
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
     * Each getter returns the same static instance on every call, so SpeedsUi passes a stable
     * content lambda that Compose can skip.
     */
    public final Function2<Composer, Integer, Unit> getLambda$1732020683$app() {
        return lambda$1732020683;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$100058595$app() {
        return lambda$100058595;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1979108093$app() {
        return lambda$1979108093;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1843798758$app() {
        return lambda$1843798758;
    }
}
