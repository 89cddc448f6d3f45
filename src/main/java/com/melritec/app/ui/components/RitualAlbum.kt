/*
 * Two bottom sheets of saved and template talismans. RitualAlbumSheet reads the saved works once
 * and lists each one: a read-only RitualInkView shows the pattern's guide with the saved strokes,
 * next to the name, summary and a line of template name, score and assisted flag.
 * TalismanTracingSheet lists three fixed patterns. Picking one opens RitualTutorial above the
 * sheet, and closing the tutorial clears the choice and returns to the list.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melritec.app.interaction.RitualCollection
import com.melritec.app.interaction.RitualGeometry
import com.melritec.app.interaction.TalismanGuides
import com.melritec.app.ui.screens.MenuRow
import com.melritec.app.ui.theme.DarkSurface
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

// 我的符册: the rituals saved by RitualCollection, newest first, each with the strokes drawn.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RitualAlbumSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the list is read once while the sheet stays composed. Works saved
    // meanwhile show only after the sheet is reopened.
    val works = remember { RitualCollection.read(context) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = DarkSurface) {
        LazyColumn(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { Text("我的符册", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
            // With no works the sheet holds only the title and this hint.
            if (works.isEmpty()) item { Text("还没有收藏的符印。故事里起符成功后会收在这里。", color = TextTertiary, fontSize = 13.sp) }
            // Rows are keyed by id so each keeps its view when the list changes. LazyColumn needs
            // unique keys, so two works with the same id would fail.
            items(works, key = { it.id }) { work ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // factory runs once per view. update sets the pattern, strokes and description
                    // again on each recomposition, so a reused view shows the current work.
                    // Read-only means touches are ignored.
                    AndroidView(
                        factory = { ctx -> RitualInkView(ctx).apply { setReadOnly(true) } },
                        modifier = Modifier.width(72.dp).aspectRatio(0.6f),
                        update = { view ->
                            view.setPattern(work.pattern)
                            view.setInk(work.strokes)
                            view.contentDescription = "${work.name}的符印"
                        }
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(work.name, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Text(work.summary, color = TextSecondary, fontSize = 13.sp)
                        // The label is chosen by the assisted flag, and the score is shown as
                        // stored. A score of 85 drawn unassisted reads "… · 85 分 · 亲手绘成".
                        Text(
                            "${RitualGeometry.template(work.pattern).name} · ${work.score} 分 · ${if (work.assisted) "半笔天罚" else "亲手绘成"}",
                            color = TextTertiary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

// 符箓临摹: the three talismans, each opening the segment tutorial.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TalismanTracingSheet(onDismiss: () -> Unit) {
    // null means no tutorial is open.
    var pattern by remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = DarkSurface) {
        Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("符箓临摹", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text("古籍原图 · 分段示范", color = TextTertiary, fontSize = 12.sp)
            // The three names are listed in a fixed order. Each row's subtitle is the stroke count
            // and provenance, so a template with 5 strokes reads "5 段 · 《…》".
            listOf("barrier", "sigil", "slash").forEach { name ->
                val template = TalismanGuides.get(name)
                MenuRow(template.name, "${template.strokes.size} 段 · 《${template.provenance}》") { pattern = name }
            }
        }
    }
    // Composed outside the sheet, RitualTutorial's Dialog stacks on top of it. Its onClose sets
    // pattern back to null, which removes the tutorial.
    pattern?.let { RitualTutorial(it) { pattern = null } }
}
