/*
 * Click handler that makes the AI engine switch to one conversation session, passing its id.
 */
package com.almerix.tv.screens

import com.example.data.AiConversationSession
import com.example.data.SwapnoAiEngine

class SwitchSessionAction(
    private val aiEngine: SwapnoAiEngine,
    private val session: AiConversationSession,
) : () -> Unit {
    override fun invoke() {
        aiEngine.switchSession(session.id)
    }
}
