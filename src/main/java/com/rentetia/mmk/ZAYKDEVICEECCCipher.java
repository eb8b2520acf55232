package com.rentetia.mmk;

import com.rentetia.pkcs.ECCCipher;

/**
 * 密码卡ECC密文结构：x, y, M, L, C，布局即 ECCCipher
 */
public class ZAYKDEVICEECCCipher extends ECCCipher {
}
