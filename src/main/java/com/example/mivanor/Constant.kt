/*
 * Holds string keys as compile-time constants: starting the service, starting only the service,
 * closing it, going to configuration, and API success or failure.
 */
package com.example.mivanor

/**
 * Const vals are inlined wherever they are used, so changing a value means recompiling every
 * module that reads it.
 */
object Constant {

    // 定义一个名为SERVICE_START的常量，表示服务启动
    const val SERVICE_START = "service_start"

    // 定义一个名为SERVICE_ONLY_START的常量，表示仅启动服务
    const val SERVICE_ONLY_START = "service_only_start"

    // 定义一个名为SERVICE_CLOSE的常量，表示服务关闭
    const val SERVICE_CLOSE = "service_close"


    // 定义一个名为GO_CONFIG的常量，表示前往配置

    const val GO_CONFIG = "go_config"

    // 定义一个名为API_SUCCESS的常量，表示API调用成功
    const val API_SUCCESS = "api_success"

    // 定义一个名为API_FAIL的常量，表示API调用失败
    const val API_FAIL = "api_fail"


}
