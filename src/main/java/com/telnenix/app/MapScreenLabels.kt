/*
 * Defines fixed Russian-language captions as top-level composable lambdas that each emit a single
 * Text, so screens can pass them directly into Compose content slots. Lambdas with a RowScope
 * receiver fit slots such as Button content, while the receiver-less ones fit slots like a text
 * field's label. None reads or holds state, so each can be reused from any composition in any
 * order.
 */
package com.telnenix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val speedsLabel: @Composable RowScope.() -> Unit = {
            Text("Скорости")
        }

val menuLabel: @Composable RowScope.() -> Unit = {
            Text("▴ Меню")
        }

val undoLabel: @Composable RowScope.() -> Unit = {
            Text("↶ Отменить")
        }

val dropdownArrow: @Composable RowScope.() -> Unit = {
            Text("▾")
        }

/**
 * Renders exactly the same caption as undoLabel, so either can fill an undo button slot.
 */
val undoLabelRepeat: @Composable RowScope.() -> Unit = {
            Text("↶ Отменить")
        }

val rogaineLabel: @Composable () -> Unit = {
        Text("Рогейн")
    }

val codeLabel: @Composable () -> Unit = {
        Text("Код")
    }

/**
 * Without a RowScope receiver this suits a text field label, and its text shows both a single
 * number and a slash-separated list as examples.
 */
val numberHintLabel: @Composable () -> Unit = {
        Text("Номер: 5 или 1/5/9")
    }

val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

val deleteCpLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить КП")
    }

val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

val oneLabel: @Composable () -> Unit = {
        Text("1:")
    }

val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

val cancelLabelRepeat: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

val copyLabel: @Composable RowScope.() -> Unit = {
                    Text("+ копия")
                }

val renameLabel: @Composable RowScope.() -> Unit = {
                    Text("Переименовать")
                }

val deleteLabel: @Composable RowScope.() -> Unit = {
                    Text("Удалить")
                }

val fasterLabel: @Composable RowScope.() -> Unit = {
                    Text("быстрее 5%")
                }

val slowerLabel: @Composable RowScope.() -> Unit = {
                    Text("медленнее 5%")
                }

val runLabel: @Composable RowScope.() -> Unit = {
                    Text("Бег")
                }

val stepLabel: @Composable RowScope.() -> Unit = {
                    Text("Шаг")
                }

val doneLabel: @Composable RowScope.() -> Unit = {
            Text("Готово")
        }

/**
 * Same "OK" text as okButtonLabel and okLabel.
 */
val okLabelRepeat: @Composable RowScope.() -> Unit = {
                Text("OK")
            }

/**
 * Receiver-less, so it fits a label slot rather than button content.
 */
val profileNameLabel: @Composable () -> Unit = {
                Text("Название профиля")
            }
