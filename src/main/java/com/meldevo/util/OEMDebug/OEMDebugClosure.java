package com.meldevo.util.OEMDebug;

/*synthetic*/ class OEMDebugClosure {
}
