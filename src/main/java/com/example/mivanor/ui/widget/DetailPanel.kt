/*
 * Renders detail cards in Compose, either by reflection over any class or from the fields of
 * DetailEntity. The generic overload walks the primary constructor's parameters, finds the member
 * property with the same name, and emits one Text per property: the first is a bold title and the
 * rest are "label: value" rows, with labels taken by position from displayFieldNames. The
 * DetailEntity overload builds a fixed card on the shared gradient brush: name, an ip/ctime row, a
 * dashed divider, and four equal columns for os, status, mode and delay. A long press on that card
 * copies the ip to the clipboard.
 */
package com.example.mivanor.ui.widget

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.R
import com.example.mivanor.ui.entity.DetailEntity
import com.example.mivanor.ui.theme.CustomColor
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

// 定义一个渐变色，从 buttonColorStart 到 buttonColorEnd
val gradient = Brush.horizontalGradient(
    colors = listOf(
        CustomColor.buttonColorStart,
        CustomColor.buttonColorEnd
    )
)

// 定义一个通用的数据类细节面板组件
@Composable
fun <T : Any> DetailPanel(
    entity: T,
    kClass: KClass<T>,
    displayFieldNames: List<String>
) {

    // A composable body runs again on every recomposition, so this println and the reflection
    // below repeat each time the panel recomposes.
    println("entity: $entity, clazz.members: ${kClass.members.toList()}")

    // 打印字段名和字段值
    val constructorParameters = kClass.primaryConstructor?.parameters ?: emptyList()

    // The index comes from primary-constructor parameter order and drives both the title choice
    // and the label lookup. A class with no primary constructor gives an empty list and renders
    // nothing.
    for ((index, field) in constructorParameters.withIndex()) {
        // The match is by name. A constructor parameter that is not declared as a property has no
        // match and is skipped, but its index is still used up, so labels stay tied to parameter
        // positions.
        val property = kClass.memberProperties.find { it.name == field.name }

        if (property != null) {
            val fieldName = property.name
            val fieldType = property.returnType
            println("Property: $fieldName, Type: $fieldType")

            // 使用 Text 显示字段值，第一个字段作为标题
            if (index == 0) {
                // Only index 0 becomes the title, so displayFieldNames[0] is never read.
                val fieldValue = property.get(entity)
                Text(
                    text = "$fieldValue",
                    modifier = Modifier.padding(start = 0.dp, top = 13.dp, end = 0.dp, bottom = 0.dp),
                    fontWeight = FontWeight.Bold
                )
            } else {
                // displayFieldNames must have an entry for every parameter index that has a
                // property. For example, parameters (title, ip, os) with labels ["", "IP", "OS"]
                // give a bold title, then "IP: <ip>" and "OS: <os>". A null value prints as "null"
                // through the string template.
                Text(
                    text = "${displayFieldNames[index]}: ${property.get(entity)}",
                    modifier = Modifier.padding(start = 0.dp, top = 11.dp, end = 0.dp, bottom = 0.dp),
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * The defaults read the composition locals at the call site, and a caller may pass its own
 * clipboard manager or context instead.
 */
@Composable
fun DetailPanel(
    entity: DetailEntity,
    manager: ClipboardManager = LocalClipboardManager.current,
    context: Context = LocalContext.current
) {
    // The gradient is drawn inside an 8dp rounded shape, and the long-press handler covers the
    // whole card, including the divider and the bottom columns.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(gradient, RoundedCornerShape(8.dp)) // 圆角背景
            .pointerInput(entity) {
                // Keyed on the entity, so a card recomposed with another entity restarts the
                // gesture and a long press copies the ip it shows now.
                detectTapGestures(
                    onLongPress = {
                        if (entity.ip.isNotEmpty()) {
                            // Only a non-empty ip is copied, and its toast shows the copied text.
                            // An empty ip leaves the clipboard unchanged and shows a no-data toast
                            // instead.
                            manager.setText(AnnotatedString(entity.ip)) // 复制到剪切板
                            Toast.makeText(
                                context,
                                "已复制: ${entity.ip}",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // This toast is the only feedback when there is nothing to copy, since
                            // the clipboard is not touched on this path.
                            Toast.makeText(
                                context,
                                "无可复制数据",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
    ) {
        // The name has no maxLines, so a long name wraps and pushes the rows below it down.
        Text(
            text = entity.name,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
            color = CustomColor.darkTextColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )

        // 布局左右对齐，显示 IP 和 创建时间
        Row(
            modifier = Modifier
                .fillMaxWidth(), // 填满父容器宽度
            horizontalArrangement = Arrangement.SpaceBetween, // 左右对齐
            verticalAlignment = Alignment.Top // 垂直居上对齐
        ) {
            // 左侧显示 IP
            Text(
                text = "IP:${entity.ip}",
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 0.dp, bottom = 4.dp),
                color = CustomColor.darkTextColor,
                fontSize = 10.sp,
                textAlign = TextAlign.Start
            )
            // 右侧显示 创建时间
            Text(
                text = "创建时间:${entity.ctime}",
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 4.dp),
                color = CustomColor.darkTextColor,
                fontSize = 10.sp,
                textAlign = TextAlign.End
            )
        }

        // 虚线分隔线
        DashedLine(
            color = CustomColor.secondaryDarkTextColor,
            strokeWidth = 1f,
            dashLength = 10f,
            gapLength = 5f
        )

        // 底部布局，系统类型、链路状态、链路模式、链路时延并均分占位
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.Start, // 从左排列
            verticalAlignment = Alignment.Top // 垂直居上对齐
        ) {
            // Each of the four columns has weight 1f, so each gets a quarter of the row width. On
            // a 360dp-wide row that is 90dp per column. fillMaxWidth after weight fills that
            // share, which lets CenterHorizontally center the label and value inside it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Labels come from string resources, while the values under them are the entity's
                // strings shown as they are.
                Text(
                    text = stringResource(R.string.system_type),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                // With maxLines 1 and Ellipsis, a long os value is cut within its quarter width
                // instead of widening the column.
                Text(
                    text = entity.os,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, // 文本溢出时显示省略号
                    maxLines = 1 // 最大行数为1行
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_status),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                // Status is shown as given; no mapping or colouring by value happens here.
                Text(
                    text = entity.status,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, // 文本溢出时显示省略号
                    maxLines = 1 // 最大行数为1行
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_mode),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                // Mode follows the same single-line, ellipsized rule, so all four values keep one
                // row height.
                Text(
                    text = entity.mode,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, // 文本溢出时显示省略号
                    maxLines = 1 // 最大行数为1行
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_delay),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                // Delay is shown exactly as the entity's string, with no unit or formatting added
                // here.
                Text(
                    text = entity.delay,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, // 文本溢出时显示省略号
                    maxLines = 1 // 最大行数为1行
                )
            }
        }
    }
}
