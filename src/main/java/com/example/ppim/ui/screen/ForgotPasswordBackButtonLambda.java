/*
 * Supplies the composable body of a back icon button. Its click action is the captured back
 * callback, and the button is enabled only while the captured state's isLoading is false. The
 * boxed invoke unwraps the flags integer and passes it to the int overload. That overload either
 * skips the group or emits the IconButton with a shared icon content lambda, wrapped in trace
 * events.
 */
package com.example.ppim.ui.screen;

import androidx.compose.material3.IconButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.ppim.ui.viewmodel.ForgotPasswordUiState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Back button of the forgot-password top bar; disabled while a request is running.
final class ForgotPasswordBackButtonLambda implements Function2<Composer, Integer, Unit> {
    final ForgotPasswordUiState $uiState;
    final Function0<Unit> $onBack;

    ForgotPasswordBackButtonLambda(Function0<Unit> function0, ForgotPasswordUiState forgotPasswordUiState) {
        this.$onBack = function0;
        this.$uiState = forgotPasswordUiState;
    }

    @Override
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        ComposerKt.sourceInformation(composer, "C107@3826L299:ForgotPasswordScreen.kt#tz6xn1");
        // Flags whose low two bits equal 2, on a skipping composer, let the previous output stand
        // and emit nothing.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1887596195, i, -1,
                    "com.example.ppim.ui.screen.ForgotPasswordScreenContent.<anonymous>.<anonymous> (ForgotPasswordScreen.kt:107)");
        }
        IconButtonKt.IconButton(this.$onBack, null, !this.$uiState.isLoading(), null, null,
                ComposableSingletons$ForgotPasswordScreenKt.INSTANCE.getLambda_2$app_prodRelease(), composer, 196608,
                26);
        // Ends the trace only while tracing is active, pairing with the start above.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
