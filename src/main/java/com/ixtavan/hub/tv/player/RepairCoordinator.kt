package com.ixtavan.hub.tv.player

/**
 * Only these four results allow an automatic retry. Every other result returns false, including
 * auth errors, no internet, cancellation and partial recovery.
 */
internal fun RepairResult.canRetryAutomatically(): Boolean =
    this == RepairResult.ECOPLAYER_UNAVAILABLE ||
    this == RepairResult.SOURCE_UNAVAILABLE ||
    this == RepairResult.REBUILD_FAILED ||
    this == RepairResult.PLAYBACK_ENGINE_FAILED

private const val AUTOMATIC_RETRY_DELAY_MS = 1_000L

/**
 * The when has no else, so a new RepairPhase fails compilation until it gets a message here. IDLE
 * has no message.
 */
internal fun repairPhaseMessage(phase: RepairPhase): String = when (phase) {
    RepairPhase.IDLE -> ""
    RepairPhase.PREPARING -> "Preparando diagnóstico..."
    RepairPhase.CHECKING_CONNECTION -> "Verificando sua conexão..."
    RepairPhase.CHECKING_ECOPLAYER -> "Conectando ao EcoPlayer..."
    RepairPhase.CHECKING_SOURCE -> "Verificando sua lista..."
    RepairPhase.CLEANING_TEMPORARY_STATE -> "Corrigindo arquivos temporários..."
    RepairPhase.REFRESHING_CONFIGURATION -> "Atualizando sua configuração..."
    RepairPhase.PREPARING_FULL_UPDATE -> "Preparando uma atualização completa..."
    RepairPhase.UPDATING_CONTENT -> "Atualizando canais, filmes e séries..."
    RepairPhase.ORGANIZING_CONTENT -> "Organizando seus conteúdos..."
    RepairPhase.RESTORING_HISTORY -> "Restaurando seu histórico..."
    RepairPhase.CHECKING_PLAYER -> "Verificando o reprodutor..."
    RepairPhase.FINALIZING -> "Finalizando..."
    RepairPhase.RETRYING -> "Tentando novamente..."
    RepairPhase.SUCCESS -> "Tudo pronto!"
    // This is the same text as the DEEP_REPAIR_REQUIRED result message, so change both together.
    RepairPhase.DEEP_REPAIR_REQUIRED -> "Encontramos uma inconsistência que precisa de uma atualização completa."
    RepairPhase.FAILED -> "Não foi possível concluir a correção."
}

/**
 * A null result yields no message, and deepRepair only changes the SUCCESS wording. As with
 * phases, every RepairResult must be listed.
 */
internal fun repairResultMessage(result: RepairResult?, deepRepair: Boolean = false): String = when (result) {
    null -> ""
    RepairResult.SUCCESS -> if (deepRepair) {
        "Tudo pronto! O EcoPlayer atualizou seus conteúdos e corrigiu o player."
    } else {
        "Tudo pronto! O EcoPlayer verificou sua conexão e corrigiu sua configuração."
    }
    RepairResult.INTERNET_UNAVAILABLE -> "Não encontramos conexão com a internet. Verifique sua rede e tente novamente."
    RepairResult.ECOPLAYER_UNAVAILABLE -> "O EcoPlayer está temporariamente indisponível. Seus dados atuais foram preservados."
    RepairResult.DEVICE_AUTH_ERROR -> "Não foi possível validar este aparelho. Procure o responsável pela sua conta."
    RepairResult.DEVICE_REAUTH_REQUIRED -> "A sessão deste aparelho expirou. Procure o responsável pela sua conta."
    RepairResult.SOURCE_UNAVAILABLE -> "Não foi possível acessar sua lista no momento. Seus dados atuais foram preservados."
    RepairResult.REBUILD_FAILED -> "Não foi possível concluir a atualização agora. Seus dados anteriores foram preservados."
    RepairResult.PLAYBACK_ENGINE_FAILED -> "O reprodutor não respondeu corretamente. Tente novamente em instantes."
    RepairResult.PARTIAL_RECOVERY -> "Seus conteúdos foram atualizados, mas o reprodutor ainda precisa de atenção. Seu histórico foi preservado."
    RepairResult.SOURCE_CHANGED_RECONCILIATION_PENDING ->
        "Uma nova fonte foi identificada. Seu conteúdo atual e seu histórico foram preservados para uma atualização segura."
    RepairResult.DEEP_REPAIR_REQUIRED -> "Encontramos uma inconsistência que precisa de uma atualização completa."
    RepairResult.CANCELLED -> "Diagnóstico cancelado. Nenhum conteúdo foi apagado."
    RepairResult.UNEXPECTED_ERROR -> "Não foi possível concluir agora. Seus dados atuais foram preservados."
}
