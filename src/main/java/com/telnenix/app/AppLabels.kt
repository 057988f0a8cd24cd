/*
 * Supplies the app's fixed Russian UI text as composable lambdas, so callers pass a ready value
 * instead of writing a Text block inline. Each value is stored once in a singleton object, so
 * every read returns the same lambda instance. Values typed RowScope.() -> Unit match Material3
 * button content slots, while the plain () -> Unit values match slots such as dialog titles and
 * bodies or text field labels.
 */
package com.telnenix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AppLabels {
  internal val updateLabel: @Composable RowScope.() -> Unit = {
    Text("Обновить")
  }

  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text("Позже")
  }

  /**
   * Draws nothing, for a slot whose type requires content but which should stay empty.
   */
  internal val noActions: @Composable RowScope.() -> Unit = {
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("‹ Назад")
  }

  internal val settingsLabel: @Composable RowScope.() -> Unit = {
    Text("Настройки")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val newMapLabel: @Composable RowScope.() -> Unit = {
    Text("Новая карта")
  }

  internal val deleteMapTitle: @Composable () -> Unit = {
    Text("Удалить карту с телефона?")
  }

  internal val deleteMapText: @Composable () -> Unit = {
    Text("На сервере фото и правки останутся.")
  }

  /**
   * Shows the same text as deleteLabel but is a separate value, so either can change without
   * affecting the other.
   */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val secondPhotoTitle: @Composable () -> Unit = {
    Text("Сделать второй снимок?")
  }

  /**
   * The text is split into three paragraphs by "\n\n": an intro, then two bullet cases, one for
   * glare and one for stitching two overlapping halves of a large map.
   */
  internal val secondPhotoText: @Composable () -> Unit = {
    Text(
      "Со вторым снимком карта распознаётся лучше:\n\n" +
        "• есть блики — снимите всю карту ещё раз с другой стороны, под другим углом; " +
        "блики будут на другом месте, и программа возьмёт чистые куски из обоих снимков;\n\n" +
        "• карта большая и мелкие детали плохо видны — снимите две половины ближе, " +
        "чтобы они перекрывались примерно на треть: по общей части программа их склеит."
    )
  }

  internal val takeSecondLabel: @Composable RowScope.() -> Unit = {
    Text("Снять второй")
  }

  internal val fromGalleryLabel: @Composable RowScope.() -> Unit = {
    Text("Из галереи")
  }

  internal val oneIsEnoughLabel: @Composable RowScope.() -> Unit = {
    Text("Хватит одного")
  }

  internal val removePhotoLabel: @Composable RowScope.() -> Unit = {
    Text("Убрать")
  }

  internal val pickFromGalleryLabel: @Composable RowScope.() -> Unit = {
    Text("Выбрать из галереи")
  }

  /**
   * Has no RowScope receiver, like serverLabel and keyLabel, so it fits a text field label slot
   * rather than button content.
   */
  internal val titleLabel: @Composable () -> Unit = {
    Text("Название (необязательно)")
  }

  internal val serverLabel: @Composable () -> Unit = {
    Text("Адрес сервера")
  }

  internal val keyLabel: @Composable () -> Unit = {
    Text("Ключ доступа")
  }

  internal val saveAndCheckLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить и проверить связь")
  }

  internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Проверить обновления")
  }
}
