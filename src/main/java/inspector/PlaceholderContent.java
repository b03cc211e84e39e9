/*
 * Provides a single shared composable lambda that draws nothing. It is created once when the class
 * loads and returned by getContent, for use wherever slot content is required but should stay
 * empty.
 */
package inspector;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlaceholderContent {
    public static final PlaceholderContent INSTANCE = new PlaceholderContent();
    private static Function2<Composer, Integer, Unit> content = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1597632143, false, (Function2<Composer, Integer, Unit>) PlaceholderContent::placeholder
    );

    public final Function2<Composer, Integer, Unit> getContent() {
        return content;
    }

    @Composable
    @FunctionKeyMeta(
            key = -1597632143,
            startOffset = 3516,
            endOffset = 3518
    )
    private static final Unit placeholder(Composer $composer, int $changed) {
        // Skipping is the only possible work; when the body does run it emits nothing either, so
        // the result is the same.
        if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            $composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
