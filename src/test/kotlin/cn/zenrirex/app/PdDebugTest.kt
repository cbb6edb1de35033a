package cn.zenrirex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Test

class PdDebugTest : AppTest() {
    @Test fun dbg() {
        launch(); signUp(); tap("新建"); type("团队名称", "乐队"); tap("创建团队"); see("今")
        tap("+"); settle(40)
        rule.onAllNodesWithText("编辑标签").onLast().performSemanticsAction(SemanticsActions.OnClick); settle()
        see("编辑标签 · 音乐人")
        println("DBG1 " + shown())
        rule.onAllNodesWithText("新增角色").fetchSemanticsNodes()
        rule.onAllNodesWithText("新增标签").onLast().performSemanticsAction(SemanticsActions.OnClick)
        repeat(3) { settle() }; try { rule.waitForIdle() } catch (e: Throwable) { println("DBGX " + e.message?.replace("\n", " ~ ")) }
        
    }
}
