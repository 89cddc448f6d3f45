package com.melritec.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the ritual tutorial, each keyed by a fixed group key
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$RitualTutorialKt` {
  /**
   * The unchecked cast to Function3 is why the object suppresses that warning; each lambda takes a
   * RowScope receiver, the Composer and an Int.
   */
  internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(7606892, false, `ComposableSingletons$RitualTutorialKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Only this object can assign these, so every caller shares the same lambda instance.
     */
    private set

  internal var lambda_2: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1827084124, false, `ComposableSingletons$RitualTutorialKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private set

  internal var lambda_3: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-51246886, false, `ComposableSingletons$RitualTutorialKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private set

  internal var lambda_4: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1690048315, false, `ComposableSingletons$RitualTutorialKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private set
}
