/*
 * Holds three shared composable lambdas for chrome button slots: one that draws nothing, and two
 * that draw twelve-unit close and refresh icons tinted with the theme's dim text color. Each
 * lambda is built once when the class loads and handed out by its getter, so every caller receives
 * the same instance. The render methods follow one Compose pattern: they draw only when
 * shouldExecute reports work to do, and otherwise call skipToGroupEnd so the previous output is
 * kept.
 */
package inspector;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChromeButtons {
   public static final ChromeButtons INSTANCE = new ChromeButtons();
   /**
    * Wraps renderEmpty, for places where a slot needs content but nothing should appear.
    */
   private static Function2<Composer, Integer, Unit> emptyContent = (Function2) ComposableLambdaKt.composableLambdaInstance(278122210, false, (Function2<Composer, Integer, Unit>) ChromeButtons::renderEmpty);
   private static Function2<Composer, Integer, Unit> closeButtonIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(-814322466, false, (Function2<Composer, Integer, Unit>) ChromeButtons::renderCloseIcon);
   private static Function2<Composer, Integer, Unit> refreshButtonIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(-339661409, false, (Function2<Composer, Integer, Unit>) ChromeButtons::renderRefreshIcon);

   public final Function2<Composer, Integer, Unit> getEmptyContent() {
      return emptyContent;
   }

   public final Function2<Composer, Integer, Unit> getCloseButtonIcon() {
      return closeButtonIcon;
   }

   public final Function2<Composer, Integer, Unit> getRefreshButtonIcon() {
      return refreshButtonIcon;
   }

   @Composable
   @FunctionKeyMeta(key = 278122210, startOffset = 2029, endOffset = 2031)
   private static final Unit renderEmpty(Composer $composer, int $changed) {
      // Skipping is the only work here, since the body would emit nothing anyway.
      if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -814322466, startOffset = 5984, endOffset = 6126)
   private static final Unit renderCloseIcon(Composer $composer, int $changed) {
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         IconDef icon = ConductorIcons.INSTANCE.getClose();
         float size = 12.0F;
         // The tint is read from the theme on every execution, so the icon follows light and dark
         // changes. The string is passed as the icon's description text.
         ConductorIconsKt.icon(icon, null, size, ConductorChromeTokens.INSTANCE.getTextDim($composer, 6), "Close inspector", $composer, 0x6180 | IconDef.$stable, 2);
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -339661409, startOffset = 6831, endOffset = 6964)
   private static final Unit renderRefreshIcon(Composer $composer, int $changed) {
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         IconDef icon = ConductorIcons.INSTANCE.getRefresh();
         float size = 12.0F;
         // Same as the close icon except for the icon and the description passed, which names the
         // one-shot capture action.
         ConductorIconsKt.icon(icon, null, size, ConductorChromeTokens.INSTANCE.getTextDim($composer, 6), "Capture once", $composer, 0x6180 | IconDef.$stable, 2);
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
