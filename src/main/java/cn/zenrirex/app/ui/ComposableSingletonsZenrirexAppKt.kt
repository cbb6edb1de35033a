/*
 * Holds fixed pieces of Compose UI as lambdas stored in vals of one object, so each lambda is
 * built once, when the object is first used, and the same instance is returned on every read. Most
 * are text labels for buttons, dialog titles and bodies, or list items for empty and loading
 * states. Each is typed by the scope it expects: RowScope matches Material3 button content,
 * ColumnScope matches column bodies, LazyItemScope matches lazy list items, and no receiver fits
 * plain slots. Two take arguments and forward them to DetailRow or MenuRow. None captures outside
 * state, so sharing an instance between callers shares nothing mutable.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$ZenrirexAppKt` {
  /**
   * Passes label and value through unchanged to DetailRow. An identical lambda is held in
   * lambda$-1684771589, so editing one leaves the other as it is.
   */
  internal val inboxDetailRow : @Composable (String, String) -> Unit = { label: String, value: String ->
    DetailRow(label, value)
  }

  internal val closeButton : @Composable RowScope.() -> Unit = {
    Text("关闭")
  }

  /**
   * Each Feature call gets a title and then a description, and the five entries render in this
   * order inside the caller's column.
   */
  internal val guestFeatures : @Composable ColumnScope.() -> Unit = {
    Feature("团队月历", "集中查看团队成员的档期安排")
    Feature("行程管理", "记录拍摄、会议、彩排、化妆等安排")
    Feature("团队协作", "邀请成员加入团队，共同维护档期")
    Feature("角色标签", "按角色选择对应的行程标签")
    Feature("记账统计", "记录行程收入和支出，查看汇总")
  }

  /**
   * The amounts are fixed strings, not computed. The net of 19,400.00 is income 20,000.00 minus
   * expense 600.00, so changing either figure means editing the net by hand.
   */
  internal val sampleTeamCard : @Composable ColumnScope.() -> Unit = {
    Text(text = "团队与记账体验", fontWeight = FontWeight.Bold)
    Text(color = QColors.Secondary, text = "示例团队 · 3名成员")
    Text(color = QColors.Secondary, text = "系统分类 10 个 · 自定义分类示例 2 个")
    Text(color = QColors.Secondary, text = "收入 ¥20,000.00 · 支出 ¥600.00 · 净额 ¥19,400.00")
  }

  internal val `lambda$-793238876` : @Composable () -> Unit = {
    Text(color = QColors.Secondary, text = "+86 ")
  }

  /**
   * The three 13 sp labels set their size one by one, so a size change has to be made in each of
   * them.
   */
  internal val `lambda$-968326747` : @Composable RowScope.() -> Unit = {
    Text(fontSize = 13.sp, text = "首次设置密码")
  }

  internal val `lambda$-2097030450` : @Composable RowScope.() -> Unit = {
    Text(fontSize = 13.sp, text = "忘记密码")
  }

  internal val `lambda$-1484079755` : @Composable RowScope.() -> Unit = {
    Text(fontSize = 13.sp, text = "返回密码登录")
  }

  internal val termsButton : @Composable RowScope.() -> Unit = {
    Text(text = "用户协议")
  }

  internal val privacyButton : @Composable RowScope.() -> Unit = {
    Text(text = "隐私政策")
  }

  internal val `lambda$42363645` : @Composable () -> Unit = {
    Text(text = "昵称")
  }

  internal val personalCenterButton : @Composable RowScope.() -> Unit = {
    Text(text = "我的")
  }

  internal val noTeamsItem : @Composable LazyItemScope.() -> Unit = {
    EmptyState("暂无团队", "创建团队后即可共同管理档期")
  }

  internal val joinByCodeButton : @Composable RowScope.() -> Unit = {
    Text(text = "使用邀请码加入")
  }

  /**
   * Draws a text arrow glyph at 23 sp in the primary color. It takes no receiver, so it fits a
   * plain composable slot.
   */
  internal val switchTeamIcon : @Composable () -> Unit = {
    Text(color = QColors.Primary, fontSize = 23.sp, text = "⇄")
  }

  internal val reloadTeamsButton : @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
  }

  internal val newButton : @Composable RowScope.() -> Unit = {
    Text(text = "新建")
  }

  /**
   * The fixed 220 dp height at full width gives the centered spinner a stable area in the list
   * while content loads.
   */
  internal val loadingItem : @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().height(220.dp),
      contentAlignment = Alignment.Center
    ) {
      CircularProgressIndicator()
    }
  }

  /**
   * Has the same text as reloadTeamsButton but is a separate instance, so changing one label does
   * not change the other.
   */
  internal val reloadSchedulesButton : @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
  }

  internal val noSchedulesItem : @Composable LazyItemScope.() -> Unit = {
    EmptyState("暂无行程", "新建行程后会显示在这里")
  }

  /**
   * Leaving the team uses the danger color, while the dissolve label below keeps the default text
   * color.
   */
  internal val `lambda$-1812092693` : @Composable RowScope.() -> Unit = {
    Text(color = QColors.Danger, text = "退出团队")
  }

  internal val `lambda$-492922377` : @Composable RowScope.() -> Unit = {
    Text(text = "解散团队")
  }

  internal val `lambda$-1043747820` : @Composable () -> Unit = {
    Text(text = "该操作会由服务端重新校验成员身份和团队状态，并采用逻辑失效方式处理。")
  }

  internal val `lambda$439944334` : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$1354563864` : @Composable RowScope.() -> Unit = {
    Text(color = QColors.Danger, text = "移除")
  }

  internal val `lambda$134000819` : @Composable () -> Unit = {
    Text(text = "移除后对方将无法访问团队，历史行程仍会保留。")
  }

  internal val `lambda$1690221177` : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$439635348` : @Composable () -> Unit = {
    Text(text = "确认移除成员？")
  }

  internal val `lambda$-1993477061` : @Composable RowScope.() -> Unit = {
    Text(color = QColors.Danger, text = "移除")
  }

  /**
   * Forwards title and action to MenuRow and does not call action itself.
   */
  internal val menuRow : @Composable (String, () -> Unit) -> Unit = { title: String, action: () -> Unit ->
    MenuRow(title, action)
  }

  internal val `lambda$1570154779` : @Composable LazyItemScope.() -> Unit = {
    EmptyState("暂无日志", "团队操作将记录在这里")
  }

  internal val `lambda$-1939404972` : @Composable () -> Unit = {
    Text(text = "昵称")
  }

  internal val `lambda$-1684771589` : @Composable (String, String) -> Unit = { label: String, value: String ->
    DetailRow(label, value)
  }

  internal val `lambda$733760127` : @Composable () -> Unit = {
    Text(text = "确认退出当前账号？")
  }

  internal val `lambda$-412780386` : @Composable () -> Unit = {
    Text(text = "退出后需要重新登录才能继续使用账号功能。")
  }

  /**
   * The logout confirm label uses the primary color, unlike the remove labels, which use the
   * danger color.
   */
  internal val `lambda$914809894` : @Composable RowScope.() -> Unit = {
    Text(color = QColors.Primary, text = "退出登录")
  }

  /**
   * One of three identical cancel labels kept as separate vals, each editable on its own.
   */
  internal val `lambda$-1378271132` : @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }
}
