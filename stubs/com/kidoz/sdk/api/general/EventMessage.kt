// Stand-in for the Kidoz SDK: the message that the SDK posts on the EventBus.
package com.kidoz.sdk.api.general

class EventMessage(val messageType: MessageType, val additionalParam: Any? = null) {
    enum class MessageType {
        INIT_SDK,
        INIT_SDK_FAIL_NO_SERVER_RESULT,
        INIT_SDK_FAIL_VALIDATION_EXCEPTION
    }
}
