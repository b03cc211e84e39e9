/*
 * Holds two shared composable lambdas that render small semi-bold text labels through
 * JavaChromeKt.paddedText: Compose, and an Input Field label prefixed with a keyboard symbol. Each
 * lambda is created once at class load and returned by its getter. Text style comes from the
 * current MaterialTheme labelSmall typography, while colors come from the fixed ChromeColors
 * getters, so the text color does not follow the chrome theme.
 */
package inspector;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;

import inspector.chrome.JavaChromeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SampleLabels {
   public static final SampleLabels INSTANCE = new SampleLabels();
   private static Function2<Composer, Integer, Unit> composeLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(-925296885, false, (Function2<Composer, Integer, Unit>)(SampleLabels::renderComposeLabel));
   private static Function2<Composer, Integer, Unit> inputFieldLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(-1156016748, false, (Function2<Composer, Integer, Unit>)(SampleLabels::renderInputFieldLabel));

   public final Function2<Composer, Integer, Unit> getComposeLabel() {
      return composeLabel;
   }

   public final Function2<Composer, Integer, Unit> getInputFieldLabel() {
      return inputFieldLabel;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -925296885, startOffset = 6016, endOffset = 6372)
   private static final Unit renderComposeLabel(Composer $composer, int $changed) {
      // When shouldExecute is false, the caller signals no change and skipping is allowed, so
      // skipToGroupEnd keeps the earlier output.
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         TextStyle style = MaterialTheme.INSTANCE.getTypography($composer, 6).getLabelSmall();
         FontWeight weight = FontWeight.Companion.getSemiBold();
         // Uses the fixed border color as the text color instead of a theme token, so it stays the
         // same in light and dark themes.
         long color = ChromeColors.getBorderColor();
         Modifier modifier = Modifier.Companion;
         float horizontalPadding = 6.0F;
         JavaChromeKt.paddedText("Compose", modifier, horizontalPadding, 2, color, weight, style, $composer, 0);
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1156016748, startOffset = 7217, endOffset = 7515)
   private static final Unit renderInputFieldLabel(Composer $composer, int $changed) {
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         TextStyle style = MaterialTheme.INSTANCE.getTypography($composer, 6).getLabelSmall();
         FontWeight weight = FontWeight.Companion.getSemiBold();
         // Uses the fixed muted color and wider horizontal padding than the Compose label (8
         // versus 6).
         long color = ChromeColors.getMutedColor();
         Modifier modifier = Modifier.Companion;
         float horizontalPadding = 8.0F;
         // Only the text, padding values and color differ from the Compose label; style, weight
         // and modifier are the same.
         JavaChromeKt.paddedText("⌨ Input Field", modifier, horizontalPadding, 4, color, weight, style, $composer, 0);
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
