package com.domain.sinodynamic.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertEquals;

public class AESTest {
    // Answers the cipher names and Base64 as the data layer's BaseSource does.
    private final BaseRepo repo = (BaseRepo) Proxy.newProxyInstance(BaseRepo.class.getClassLoader(),
            new Class<?>[]{BaseRepo.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getEncodeAlgorithm": return "AES";
                    case "getEncodeAlgorithmBlockModePadding": return "AES/CBC/PKCS5Padding";
                    case "encodeToStringBase64": return Base64.getMimeEncoder().encodeToString((byte[]) a[0]);
                    case "decodeFromStringBase64": return Base64.getMimeDecoder().decode((String) a[0]);
                    default: return null;
                }
            });

    @Test
    public void encodeCarriesItsIvAndDecodesBackUnderTheSameKey() throws Exception {
        String key = "0123456789abcdef0123456789abcdef";
        AES aes = new AES(repo);
        assertEquals("card image", open(aes, key, aes.encode(key.getBytes(StandardCharsets.UTF_8),
                "card image".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void keyOfAESEncodeEncryptsAndDecodesBack() throws Exception {
        AES aes = new AES(repo);
        assertEquals("secret", open(aes, "YOUR_AES_KEY", aes.encrypt("YOUR_AES_KEY", "secret".getBytes(StandardCharsets.UTF_8))));
    }

    private static String open(AES aes, String key, String sealedBase64) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(sealedBase64);
        byte[] iv = Arrays.copyOf(sealed, 16);
        return aes.decode(key, iv, Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, 16, sealed.length)));
    }
}
