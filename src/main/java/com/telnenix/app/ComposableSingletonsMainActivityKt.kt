@file:Suppress("ClassName")

package com.telnenix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures no state and lives in an object, so every use shares the same lambda
 * instance. Editing a label here changes it wherever that value is passed.
 */
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * RowScope receivers match content slots laid out in a row, such as button content. The plain ()
   * -> Unit values below match title, text and label slots.
   */
  internal val `lambda$_1092038905`: @Composable RowScope.() -> Unit = {
    Text("Обновить")
  }

  internal val `lambda$_803219515`: @Composable RowScope.() -> Unit = {
    Text("Позже")
  }

  /**
   * Renders nothing. Callers get an empty row slot rather than null.
   */
  internal val `lambda$1712497712`: @Composable RowScope.() -> Unit = {
  }

  internal val `lambda$2141409453`: @Composable RowScope.() -> Unit = {
    Text("‹ Назад")
  }

  internal val `lambda$_938505497`: @Composable RowScope.() -> Unit = {
    Text("Настройки")
  }

  internal val `lambda$1971139490`: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val `lambda$1127100670`: @Composable RowScope.() -> Unit = {
    Text("Новая карта")
  }

  internal val `lambda$2029713430`: @Composable () -> Unit = {
    Text("Удалить карту с телефона?")
  }

  internal val `lambda$91174133`: @Composable () -> Unit = {
    Text("На сервере фото и правки останутся.")
  }

  /**
   * Same label as the earlier "Удалить" value, but it is a separate instance, so each can be
   * changed alone.
   */
  internal val `lambda$_80229763`: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val `lambda$337658939`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$_394667236`: @Composable () -> Unit = {
    Text("Сделать второй снимок?")
  }

  /**
   * The "\n\n" separators put a blank line between the intro and each bullet.
   */
  internal val `lambda$281025373`: @Composable () -> Unit = {
    Text(
      "Со вторым снимком карта распознаётся лучше:\n\n" +
        "• есть блики — снимите всю карту ещё раз с другой стороны, под другим углом; " +
        "блики будут на другом месте, и программа возьмёт чистые куски из обоих снимков;\n\n" +
        "• карта большая и мелкие детали плохо видны — снимите две половины ближе, " +
        "чтобы они перекрывались примерно на треть: по общей части программа их склеит."
    )
  }

  internal val `lambda$1161530581`: @Composable RowScope.() -> Unit = {
    Text("Снять второй")
  }

  internal val `lambda$_1886502149`: @Composable RowScope.() -> Unit = {
    Text("Из галереи")
  }

  internal val `lambda$_579566542`: @Composable RowScope.() -> Unit = {
    Text("Хватит одного")
  }

  internal val `lambda$669232941`: @Composable RowScope.() -> Unit = {
    Text("Убрать")
  }

  internal val `lambda$_1751826510`: @Composable RowScope.() -> Unit = {
    Text("Выбрать из галереи")
  }

  internal val `lambda$242600197`: @Composable () -> Unit = {
    Text("Название (необязательно)")
  }

  internal val `lambda$_907760853`: @Composable () -> Unit = {
    Text("Адрес сервера")
  }

  internal val `lambda$2032811924`: @Composable () -> Unit = {
    Text("Ключ доступа")
  }

  internal val `lambda$_1996480107`: @Composable RowScope.() -> Unit = {
    Text("Сохранить и проверить связь")
  }

  internal val `lambda$_554000685`: @Composable RowScope.() -> Unit = {
    Text("Проверить обновления")
  }
}
